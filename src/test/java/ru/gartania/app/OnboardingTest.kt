/*
 * Walks the three onboarding pages with "Дальше". The last page must have no skip button, and the
 * onboarding flag must be stored only when "Начать" is tapped, after which Home shows.
 */
package ru.gartania.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun threePagesThenStartStoresTheFlagAndOpensHome() {
        compose.tap("Дальше")
        compose.waitForText("Попало — и не стереть")
        compose.tap("Дальше")
        compose.waitForText("Три шага")
        assertFalse(compose.hasText("Пропустить"))
        // first() reads the current value of the preferences flow, which must still be false on
        // the last page.
        assertFalse(runBlocking { app.container.prefs.isOnboardingDone.first() })
        compose.tap("Начать")
        compose.waitForText("Ваши следы")
        assertTrue(runBlocking { app.container.prefs.isOnboardingDone.first() })
    }
}
