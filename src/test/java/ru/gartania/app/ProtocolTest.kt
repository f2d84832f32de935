/*
 * Follows a paid protocol through the card. It is refused while the test server's billing is
 * unpaid, then created, stored as a PDF shot, shared and linked to the server's verify page.
 * Through StandInTest, the StubServer runs before the app reads its address. The same tap is
 * repeated after setPaid(true), because the first attempt must leave the folder without a
 * protocol.
 */
package ru.gartania.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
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
import ru.gartania.app.data.SceneType

@RunWith(RobolectricTestRunner::class)
class ProtocolTest : StandInTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun unpaidIsRefusedThenThePaidProtocolIsKeptSharedAndLinked() {
        val repo = app.container.repository
        val id = runBlocking { repo.createFolderFromMedia(SceneType.ACCEPTANCE, "Приёмка ремонта", "Принимаю работу", listOf(document("акт"))) }
        compose.openHome()
        compose.tap("Приёмка ремонта")
        compose.tap("Сделать протокол · 400 ₽")
        compose.waitForText("Оплата не прошла")
        // A failed payment must not mark the folder as having a protocol.
        assertFalse(runBlocking { repo.observeFolder(id).first()!!.hasProtocol })

        server.setPaid(true)
        compose.tap("Сделать протокол · 400 ₽")
        compose.waitForText("Протокол готов")
        val folder = runBlocking { repo.observeFolder(id).first()!! }
        assertTrue(folder.hasProtocol)
        compose.waitForText("Пароль доступа: ${folder.protocolPassword}")
        val shots = runBlocking { repo.observeShots(id).first() }
        val pdf = shots.single { it.type == "protocol" }
        // A PDF file starts with the bytes "%PDF".
        assertEquals("%PDF", String(repo.readShotBytes(pdf).copyOf(4)))
        val hasher = app.container.hasher
        // The folder fingerprint covers every shot's hash, including the new protocol PDF.
        assertEquals(hasher.shortFingerprint(hasher.merkleRoot(shots.map { it.contentHash })), folder.fingerprint)

        compose.tap("Поделиться нотариальным PDF")
        // startedActivity idles the main looper until the chooser has started, and the shared
        // intent sits inside its EXTRA_INTENT.
        val send = compose.startedActivity(compose.activity).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The bytes behind the shared URI must equal the stored PDF shot.
        assertArrayEquals(repo.readShotBytes(pdf), app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })

        compose.tap("Проверить на сервере")
        val view = compose.startedActivity(compose.activity)
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The opened link must point at the verify page of the server address the app was given.
        assertTrue(view.dataString!!.startsWith("${server.baseUrl}/verify/"))
    }
}
