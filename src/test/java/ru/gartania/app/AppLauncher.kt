package ru.gartania.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The host's part of a start, as README's start command runs it: MainActivity under Robolectric,
 * then the texts of the first screen it shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        println(screenTexts(compose).joinToString("\n"))
    }
}

/** The texts on screen, once the nav host has read the onboarding flag and shows a screen. */
fun screenTexts(compose: AndroidComposeTestRule<*, *>): List<String> {
    val texts = { compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes() }
    compose.waitUntil(10_000) { texts().isNotEmpty() }
    return texts().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
}
