/*
 * Checks the scene picker reached from Home: every SceneType hint is listed, and the chat, dispute
 * and acceptance tiles each open a screen that shows its own text.
 */
package ru.gartania.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.gartania.app.data.SceneType

@RunWith(RobolectricTestRunner::class)
class PickTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Goes back with the button described "Назад" and waits for the picker heading, so each call
     * starts from the picker again.
     */
    private fun pick(title: String, reached: String) {
        compose.tap(title)
        compose.waitForText(reached)
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.waitForText("Выберите ситуацию")
    }

    @Test
    fun sixTilesLeadChatDisputeAndOtherScenesToTheirScreens() {
        compose.openHome()
        compose.tap("Зафиксировать")
        compose.waitForText("Выберите ситуацию")
        // The scene's title is the assertion message, naming the tile whose hint is missing.
        SceneType.entries.forEach { assertTrue(it.title, compose.hasText(it.hint)) }
        pick(SceneType.CHAT.title, "Реплики")
        pick(SceneType.DISPUTE.title, "Загрузить серверный снимок")
        pick(SceneType.ACCEPTANCE.title, "Шаг 2 из 3 · снимите")
    }
}
