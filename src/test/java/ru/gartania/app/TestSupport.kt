package ru.gartania.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf
import ru.gartania.stubs.StubServer
import ru.gartania.app.data.MediaDraft

val app: GartaNiaApp get() = ApplicationProvider.getApplicationContext()

fun ComposeTestRule.hasText(text: String) =
    onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitForText(text: String) = waitUntil(15_000) { hasText(text) }

fun document(text: String) = MediaDraft(text.toByteArray(), "", "document", "text/plain")

/** Scrolls to the node with just this text (where it scrolls) and taps it. */
fun ComposeTestRule.tap(text: String) {
    waitForText(text)
    val node = onNodeWithText(text)
    runCatching { node.performScrollTo() }
    node.performClick()
}

/** From a start to Home: Onboarding is skipped where it shows. */
fun ComposeTestRule.openHome() {
    waitUntil(15_000) { hasText("Пропустить") || hasText("Зафиксировать") }
    if (hasText("Пропустить")) tap("Пропустить")
    waitForText("Ваши следы")
}

/** A file as a picker hands it to the app: a content URI of the app's FileProvider. */
fun pickedFile(name: String, bytes: ByteArray): Uri {
    val file = File(app.cacheDir, name).apply { writeBytes(bytes) }
    return FileProvider.getUriForFile(app, "ru.gartania.app.fileprovider", file)
}

/** Answers the picker that the app started for a result with these URIs, as a user's pick does. */
fun answerPicker(activity: Activity, vararg uris: Uri) {
    val shadow = shadowOf(activity)
    val request = shadow.nextStartedActivityForResult
    val data = Intent().setData(uris.first())
    data.clipData = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
    shadow.receiveResult(request.intent, Activity.RESULT_OK, data)
}

/** A test class whose app talks to the stand-in server, started before the app reads its address. */
abstract class StandInTest {
    companion object {
        lateinit var server: StubServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StubServer().start()
            System.setProperty("gartania.api", server.baseUrl)
        }
    }
}

/** The activity that the app started last (a chooser's target or a link), once it has started one. */
fun ComposeTestRule.startedActivity(activity: Activity): Intent {
    waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(activity).peekNextStartedActivity() != null
    }
    return shadowOf(activity).nextStartedActivity
}
