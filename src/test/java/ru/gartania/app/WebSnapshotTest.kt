/*
 * Walks the web-snapshot scene from start to save. It makes an offline snapshot of the tab, tries
 * a server snapshot of an unreachable link, then snapshots a local page, adds a picked attachment
 * and saves one folder. A small HttpServer on a free loopback port serves the page. The test
 * server fetches it, takes its title and returns a PNG, and the saved shots must keep that order.
 */
package ru.gartania.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebSnapshotTest : StandInTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun serverSnapshotShowsImageAndTitleAndSavesWhileAnUnreachableLinkShowsTheError() {
        // Port 0 asks for any free port. The handler returns the same page for every path, so
        // "/lot" works.
        val page = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        page.createContext("/") { ex ->
            val body = "<html><head><title>Продам велосипед</title></head><body>Лот</body></html>".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        page.start()
        compose.openHome()
        compose.tap("Зафиксировать")
        compose.tap("Снимок сайта или объявления")
        compose.tap("Сохранить офлайн-снимок вкладки")
        compose.waitForText("Офлайн-снимок готов")
        val link = compose.onNodeWithText("Ссылка")
        link.performTextClearance()
        // Port 1 on loopback is expected to refuse the connection, so the server reports that the
        // page could not be opened.
        link.performTextInput("http://127.0.0.1:1/")
        compose.tap("Загрузить серверный снимок")
        compose.waitForText("Не удалось открыть страницу")

        val url = "http://127.0.0.1:${page.address.port}/lot"
        link.performTextClearance()
        link.performTextInput(url)
        compose.tap("Загрузить серверный снимок")
        compose.waitForText("Серверный снимок готов")
        compose.onNodeWithContentDescription("Снимок").assertExists()
        compose.tap("Документ / файл")
        // Answers the document picker that the app started with one content URI from the app's
        // FileProvider.
        answerPicker(compose.activity, pickedFile("lot.pdf", byteArrayOf(5)))
        compose.waitForText("Вложения: 1")
        compose.tap("Сохранить снимок")
        compose.waitForText("Записали в сейф")
        page.stop(0)

        val repo = app.container.repository
        // single() also checks that saving made exactly one folder.
        val shots = runBlocking { repo.observeShots(repo.observeFolders().first().single().id).first() }
        // The page title and address caption the first shot, the PNG screenshot comes second and
        // the attachment last.
        assertEquals(listOf("Продам велосипед · $url", "Снимок экрана страницы", "Документ 1"), shots.map { it.caption })
        assertEquals("image/png", shots[1].mimeType)
    }
}
