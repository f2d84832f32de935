/*
 * Checks the card that MainActivity shows for a folder written straight into the app's repository:
 * its stamp, each shot with its fingerprint, sharing as a ZIP through the FileProvider, and the
 * locked state of a private record. Every test starts with openCard. It creates the folder, walks
 * from Home to the card and waits for the "Стриббог-512" stamp, so the later checks run against a
 * card that has finished loading.
 */
package ru.gartania.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.gartania.app.data.MediaDraft
import ru.gartania.app.data.RecordsRepository
import ru.gartania.app.data.SceneType

@RunWith(RobolectricTestRunner::class)
class FolderCardTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A 40×30 black RGB image encoded once as JPEG. The share test compares the exported photo
     * with these exact bytes, so the photo must leave the app unchanged.
     */
    private val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

    private fun openCard(scene: SceneType, title: String): String {
        // The second draft comes from document() with an empty caption, and the card is expected
        // to show it as "Документ 2", after its 1-based place.
        val media = listOf(MediaDraft(jpeg, "Фасад", "photo", "image/jpeg"), document("акт"))
        val id = runBlocking { app.container.repository.createFolderFromMedia(scene, title, scene.title, media) }
        compose.openHome()
        compose.tap(title)
        compose.waitForText("Стриббог-512")
        return id
    }

    @Test
    fun cardShowsStampRootAndEachShotWithItsFingerprint() {
        val id = openCard(SceneType.RENT, "Въезд")
        val shots = runBlocking { app.container.repository.observeShots(id).first() }
        compose.waitForText("Время с телефона: ${RecordsRepository.formatDate(shots[0].capturedAtMillis)}")
        compose.onNodeWithContentDescription("Фасад").assertExists()
        // The card shows only the first 8 characters of the hash, upper-cased: a hash starting
        // "1b54d01a" appears as "1B54D01A".
        compose.waitForText("Фото · отпечаток ${shots[0].contentHash.take(8).uppercase()} · нельзя стереть")
        compose.waitForText("Документ 2")
        compose.waitForText("Документ · отпечаток ${shots[1].contentHash.take(8).uppercase()}")
    }

    @Test
    fun shareSendsTheZipPassportThroughTheFileProvider() {
        openCard(SceneType.RENT, "Передача ключей")
        // hasText with an empty substring matches every node that has any text, so its negation
        // selects clickable nodes without text. After the back button is left out, exactly one
        // such icon button must remain, or onNode fails.
        compose.onNode(hasClickAction() and !hasText("", substring = true) and !hasContentDescription("Назад")).performClick()
        compose.waitUntil { shadowOf(compose.activity).peekNextStartedActivity() != null }
        // The started activity is a chooser, and the actual send intent sits in its EXTRA_INTENT.
        val send = shadowOf(compose.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("ru.gartania.app.fileprovider", uri.authority)
        // generateSequence stops when nextEntry returns null, and readBytes reads each entry only
        // up to its end, so the map pairs every entry name with its own content.
        val entries = ZipInputStream(app.contentResolver.openInputStream(uri)).use { zip ->
            generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes() }
        }
        // The exported files are named by their order and type: the JPEG photo first, the
        // text/plain document second.
        assertEquals(setOf("passport.json", "passport.txt", "files/01_photo.jpg", "files/02_document.txt"), entries.keys)
        assertArrayEquals(jpeg, entries["files/01_photo.jpg"])
        assertTrue(String(entries["passport.txt"]!!).contains("Передача ключей"))
    }

    @Test
    fun privateRecordIsLockedAndRefusesSharing() {
        val id = openCard(SceneType.AUTHORSHIP, "Черновик")
        // An AUTHORSHIP record is expected to open locked, shown by the icon described as "Только
        // вы".
        compose.onNodeWithContentDescription("Только вы").assertExists()
        compose.waitForText("Только вы видите. Поделиться нельзя.")
        assertFalse(compose.hasText("Сделать протокол"))
        // The UI hides the button, and the repository itself also refuses to build a share URI for
        // this record. runCatching around runBlocking turns the thrown exception into a value.
        val error = runCatching { runBlocking { app.container.repository.buildShareUri(app, id) } }.exceptionOrNull()
        assertEquals("Эта запись только для вас", error?.message)
    }
}
