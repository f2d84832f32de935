/*
 * End-to-end Robolectric test of a document record. It picks two files, deletes the first draft,
 * sets a title and saves. It then checks that the repository holds one folder with one shot whose
 * decrypted bytes are the second file, while the file on disk under vault/ differs from them. It
 * ends on the done screen, built from the folder's date and fingerprint, and goes back to Home.
 */
package ru.gartania.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.gartania.app.data.RecordsRepository

@RunWith(RobolectricTestRunner::class)
class CaptureDocumentsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun pickedFilesBecomeDraftsAndSaveOpensDone() {
        compose.openHome()
        compose.tap("Зафиксировать")
        compose.tap("Принимаю работу")
        compose.tap("Документ")
        compose.tap("Выбрать PDF или файлы")
        answerPicker(compose.activity, pickedFile("a.txt", "первый".toByteArray()), pickedFile("b.txt", "второй".toByteArray()))
        // The second draft's numbered caption appearing shows that both picked files arrived.
        compose.waitForText("2. Документ 2")
        // After the first draft is deleted, the remaining one keeps its caption "Документ 2"
        // (checked below), but its numbered line changes, so "2. Документ 2" disappears.
        compose.onAllNodesWithText("Удалить")[0].performClick()
        compose.waitUntil { !compose.hasText("2. Документ 2") }
        compose.onNodeWithText("Название").performTextInput("Ремонт кухни")
        compose.tap("Сохранить в сейф")

        compose.waitForText("Записали в сейф")
        val folder = runBlocking { app.container.repository.observeFolders().first().single() }
        val shot = runBlocking { app.container.repository.observeShots(folder.id).first().single() }
        assertEquals("Документ 2", shot.caption)
        assertArrayEquals("второй".toByteArray(), app.container.repository.readShotBytes(shot))
        // Raw vault bytes equal to the plaintext would mean the file was stored unencrypted.
        assertFalse(File(app.filesDir, "vault/${shot.vaultRelativePath}").readBytes().contentEquals("второй".toByteArray()))
        // The done screen's text block is the title, the formatted capture date and "Корень" with
        // the fingerprint, on three lines.
        compose.waitForText("Ремонт кухни\n${RecordsRepository.formatDate(folder.capturedAtMillis)}\nКорень ${folder.fingerprint}")

        compose.tap("На главную")
        compose.waitForText("Ваши следы")
        compose.waitForText("Ремонт кухни")
    }
}
