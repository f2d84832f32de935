/*
 * Launches MainActivity twice in one test. The first start shows onboarding and skips it, and the
 * second start, sharing the same app data, must open Home directly. An empty compose rule is used
 * because ActivityScenario starts the activity itself.
 */
package ru.gartania.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun firstStartShowsOnboardingAndTheNextOpensHome() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Пример")
            compose.tap("Пропустить")
            compose.waitForText("Зафиксировать")
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Зафиксировать")
            assertFalse(compose.hasText("Пропустить"))
        }
    }
}
