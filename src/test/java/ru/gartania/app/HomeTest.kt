/*
 * Drives Home end to end: the empty state, newest-first ordering, text search, the scene and
 * protocol filters, and opening a card. The records are written through the repository after Home
 * is already shown, so the list must pick them up while it is on screen.
 */
package ru.gartania.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.gartania.app.data.SceneType

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun listsNewestFirstSearchesFiltersAndOpensTheCard() {
        compose.openHome()
        compose.waitForText("Пока пусто")
        val repo = app.container.repository
        runBlocking {
            repo.createFolderFromMedia(SceneType.RENT, "Квартира", "Ленина 10", listOf(document("a")))
            // Keeps the second record at least 5 ms newer, so newest-first ordering has a clear
            // answer.
            Thread.sleep(5)
            repo.createFolderFromMedia(SceneType.AUTHORSHIP, "Черновик песни", "Идея", listOf(document("b")))
        }
        compose.waitForText("Черновик песни")
        // Reads the top edge of each title in root coordinates: a smaller top means higher in the
        // list.
        val top = { text: String -> compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("Черновик песни") < top("Квартира"))

        val search = compose.onNodeWithText("Поиск по названию или адресам")
        // Search ignores case and also looks at the subtitle: "ленина" matches the address "Ленина
        // 10" and hides the other record.
        search.performTextInput("ленина")
        compose.waitUntil { !compose.hasText("Черновик песни") }
        assertTrue(compose.hasText("Квартира"))
        // The added text leaves no record matching, so the empty-result message appears. Clearing
        // the field then brings both records back before the filters are tried.
        search.performTextInput("нет такого")
        compose.waitForText("Ничего не нашлось")
        search.performTextClearance()

        // The "02" chip must leave only the AUTHORSHIP record, and "Все" brings back the full
        // list.
        compose.tap("02")
        compose.waitUntil { !compose.hasText("Квартира") }
        assertTrue(compose.hasText("Черновик песни"))
        compose.tap("Все")
        // Neither record has a protocol, so "Протокол" shows nothing and "Без протокола" shows
        // both.
        compose.tap("Протокол")
        compose.waitForText("Ничего не нашлось")
        compose.tap("Без протокола")
        compose.waitForText("Квартира")
        assertTrue(compose.hasText("Черновик песни"))

        compose.tap("Квартира")
        compose.waitForText("Стриббог-512 · Сдаю или снимаю")
        assertFalse(compose.hasText("Ваши следы"))
    }
}
