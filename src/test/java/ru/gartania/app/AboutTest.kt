/*
 * Robolectric UI test: from Home it opens About, then follows About's check link to the verify
 * screen, waiting for each screen's text to appear.
 */
package ru.gartania.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AboutTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun aboutOpensFromHomeAndItsCheckOpensVerify() {
        compose.openHome()
        compose.tap("О приложении")
        compose.waitForText("Как это работает")
        compose.tap("Проверить запись")
        compose.waitForText("Токен и пароль")
    }
}
