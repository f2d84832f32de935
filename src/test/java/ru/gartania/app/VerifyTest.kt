/*
 * Checks the in-app verification screen against the test server. A protocol made through the
 * repository is looked up by the token from its verify URL. A wrong password must show the error,
 * and the right one the Merkle root.
 */
package ru.gartania.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.gartania.app.data.SceneType

@RunWith(RobolectricTestRunner::class)
class VerifyTest : StandInTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun rightPasswordShowsTheRootAndAWrongOneTheError() {
        server.setPaid(true)
        val repo = app.container.repository
        val id = runBlocking { repo.createFolderFromMedia(SceneType.RENT, "Квартира", "Въезд", listOf(document("a"), document("b"))) }
        val protocol = runBlocking { repo.createProtocolForFolder(id) }
        // The server's root covers only the files sent to it, so the local protocol shot is left
        // out before comparing.
        val hashes = runBlocking { repo.observeShots(id).first() }.filter { it.type != "protocol" }.map { it.contentHash }
        assertEquals(app.container.hasher.merkleRoot(hashes), protocol.rootHash)

        compose.openHome()
        compose.tap("Проверить подпись PDF")
        // The token is the last path segment of the verify URL.
        compose.onNodeWithText("Токен").performTextInput(protocol.verifyUrl!!.substringAfterLast('/'))
        val password = compose.onNodeWithText("Пароль")
        password.performTextInput("не тот")
        compose.tap("Проверить")
        compose.waitForText("Неверный токен или пароль")
        // performTextInput adds to what is already typed, so the wrong password is cleared first.
        password.performTextClearance()
        password.performTextInput(protocol.password)
        compose.tap("Проверить")
        compose.waitForText("Корень Merkle: ${protocol.rootHash}")
    }
}
