/*
 * UI tests of the chat capture screen. The first builds a dialogue of two lines, one of them
 * edited, adds a screen recording, a screenshot and a document, saves, and reads the four shots
 * back in order. The second checks that a line being edited stays tied to that line when an
 * earlier line is deleted. openChatAndAdd goes from Home to Переписка and adds each reply it is
 * given.
 */
package ru.gartania.app

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayInputStream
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

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun linesScreenshotScreenRecordingAndAttachmentAreSaved() {
        openChatAndAdd()
        // Saving is disabled while the dialogue is still empty.
        compose.onNodeWithText("Зафиксировать диалог").assertIsNotEnabled()

        val text = compose.onNodeWithText("Текст")
        text.performTextInput("Привет")
        compose.tap("Добавить реплику")
        // With the author field cleared, the second line is written as "Кто-то", while the first
        // line stays "Вы", as the transcript check below expects.
        compose.onNodeWithText("Кто писал").performTextClearance()
        text.performTextInput("Ок")
        compose.tap("Добавить реплику")
        // Изменить loads the first line into the text field, and Сохранить реплику replaces that
        // line with the new text.
        compose.onAllNodesWithText("Изменить")[0].performClick()
        text.performTextClearance()
        text.performTextInput("Привет, сдаю квартиру")
        compose.tap("Сохранить реплику")

        compose.tap("Запись экрана")
        // Запись экрана starts an activity for a result and passes an output Uri in EXTRA_OUTPUT.
        // The test writes the recording's bytes to that Uri itself.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        val output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        app.contentResolver.openOutputStream(output)!!.use { it.write(byteArrayOf(4, 5)) }
        // The system drops the activity while the camera app is open; the result reaches the new one.
        compose.activityRule.scenario.recreate()
        // The original request code sends RESULT_OK to the recreated activity's registry. The data
        // is null because the recording is already at the output Uri.
        compose.activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, null)
        compose.waitForText("Запись экрана приложена ✓")
        compose.tap("Приложить скрин чата")
        answerPicker(compose.activity, pickedFile("chat.jpg", byteArrayOf(1, 2, 3)))
        compose.tap("Документ / файл")
        val contract = pickedFile("contract.pdf", byteArrayOf(6))
        var readOnMain = false
        // The stream returns the contract's bytes and records whether any read ran on the main
        // looper.
        shadowOf(app.contentResolver).registerInputStream(contract, object : ByteArrayInputStream(byteArrayOf(6)) {
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                readOnMain = readOnMain || Looper.myLooper() == Looper.getMainLooper()
                return super.read(b, off, len)
            }
        })
        answerPicker(compose.activity, contract)
        // Waiting for the attachment count means the picked file has been read before the thread
        // flag is checked.
        compose.waitForText("Вложения: 1")
        assertFalse("a picked file is read off the main thread", readOnMain)
        compose.tap("Зафиксировать диалог")
        compose.waitForText("Записали в сейф")

        val repo = app.container.repository
        val shots = runBlocking { repo.observeShots(repo.observeFolders().first().single().id).first() }
        // The shots are stored in this order: transcript, screenshot, screen recording, document.
        // The indexes 0 to 3 below rely on it.
        assertEquals(listOf("chat_snapshot", "screen"), listOf(shots[0].type, shots[2].type))
        val transcript = String(repo.readShotBytes(shots[0]))
        // endsWith allows for text written ahead of the lines. The order of the lines shows that
        // the edit replaced the first line in place.
        assertTrue(transcript, transcript.endsWith("Вы: Привет, сдаю квартиру\nКто-то: Ок\n"))
        assertArrayEquals(byteArrayOf(1, 2, 3), repo.readShotBytes(shots[1]))
        assertArrayEquals(byteArrayOf(4, 5), repo.readShotBytes(shots[2]))
        assertArrayEquals(byteArrayOf(6), repo.readShotBytes(shots[3]))
    }

    private fun openChatAndAdd(vararg replies: String) {
        compose.openHome()
        compose.tap("Зафиксировать")
        compose.tap("Переписка")
        replies.forEach {
            compose.onNodeWithText("Текст").performTextInput(it)
            compose.tap("Добавить реплику")
        }
    }

    @Test
    fun anEditFollowsItsLineWhenAnEarlierLineIsRemoved() {
        openChatAndAdd("Первая", "Вторая", "Третья")
        // Editing starts on Вторая, and then Первая is deleted, which shifts Вторая up one
        // position.
        compose.onAllNodesWithText("Изменить")[1].performClick()
        compose.onAllNodesWithText("Удалить")[0].performClick()
        val text = compose.onNodeWithText("Текст")
        text.performTextClearance()
        text.performTextInput("Исправлена")
        compose.tap("Сохранить реплику")
        compose.waitForText("Исправлена")
        assertTrue(compose.hasText("Третья"))
        // The saved text replaced Вторая and not Третья, which now sits at the index the edit
        // first pointed to.
        assertFalse(compose.hasText("Первая") || compose.hasText("Вторая"))
    }
}
