/*
 * Tests the camera callbacks that CaptureScreen joins, fed with hand-made events because
 * Robolectric has no camera. A JPEG ImageProxy stub drives ImageCaptureCallback. The factories in
 * androidx.camera.video supply a Finalize event and live Recordings for VideoRecordEventConsumer
 * and RecordingDisposer. After each callback the main looper is idled, so any work posted there
 * lands before the asserts. The last test launches MainActivity with permissions granted and
 * clicks through the capture screen.
 */
package ru.gartania.app

import android.Manifest
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.MediaActionSound
import android.os.Looper
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.video.Recording
import androidx.camera.video.activeRecording
import androidx.camera.video.finalizeEvent
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.gartania.app.presentation.screens.DraftShot
import ru.gartania.app.presentation.screens.ImageCaptureCallback
import ru.gartania.app.presentation.screens.RecordingDisposer
import ru.gartania.app.presentation.screens.VideoRecordEventConsumer

/** The camera is a device: there is none here, so the callbacks CaptureScreen joins get its events. */
@RunWith(RobolectricTestRunner::class)
class CameraTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * JUnit makes a new test instance for each test, so every test starts with an empty draft list
     * and an empty caption.
     */
    private val drafts = mutableStateListOf<DraftShot>()
    private val caption = mutableStateOf("")

    /**
     * A 1×1 JPEG proxy with one plane whose buffer wraps the given bytes. That plane is the only
     * image data it offers.
     */
    private fun jpegProxy(bytes: ByteArray) = object : ImageProxy {
        override fun close() = Unit
        override fun getCropRect() = Rect()
        override fun setCropRect(rect: Rect?) = Unit
        override fun getFormat() = ImageFormat.JPEG
        override fun getHeight() = 1
        override fun getWidth() = 1
        override fun getPlanes() = arrayOf<ImageProxy.PlaneProxy>(object : ImageProxy.PlaneProxy {
            override fun getRowStride() = 0
            override fun getPixelStride() = 0
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
        })
        // This throws if it is called, so the test fails if the callback reads image info.
        override fun getImageInfo(): ImageInfo = error("not read")
        override fun getImage() = null
    }

    @Test
    fun photoCallbackAddsDraftsWithCaptionOrNumberAndClearsCapturing() {
        val capturing = mutableStateOf(true)
        val callback = ImageCaptureCallback(app, drafts, MediaActionSound(), caption, capturing)
        callback.onCaptureSuccess(jpegProxy(byteArrayOf(1, 2)))
        // Runs what is queued on the main looper, so the first draft and the state changes are in
        // place before the caption is set.
        shadowOf(Looper.getMainLooper()).idle()
        caption.value = "Фасад"
        callback.onCaptureSuccess(jpegProxy(byteArrayOf(3)))
        shadowOf(Looper.getMainLooper()).idle()
        // The first shot had an empty caption and got the numbered name "Кадр 1". The second kept
        // "Фасад", and the caption field is empty again afterwards.
        assertEquals(listOf("Кадр 1", "Фасад"), drafts.map { it.caption })
        assertArrayEquals(byteArrayOf(1, 2), drafts[0].bytes)
        assertEquals("", caption.value)
        assertFalse(capturing.value)

        capturing.value = true
        // The error path must also clear capturing, or the shutter would stay marked as busy.
        callback.onError(ImageCaptureException(ImageCapture.ERROR_CAPTURE_FAILED, "нет кадра", null))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(capturing.value)
    }

    @Test
    fun finalizedRecordingBecomesVideoDraftAndLeavingStopsTheRecording() {
        val file = File(app.cacheDir, "vid.mp4").apply { writeBytes(byteArrayOf(7, 8)) }
        val started = activeRecording(app, file)
        val recording = mutableStateOf<Recording?>(started)
        val isRecording = mutableStateOf(true)
        // A Finalize event for the file should turn its bytes into a video draft, remove the
        // temporary file and clear both the recording flag and the recording reference.
        VideoRecordEventConsumer(file, app, drafts, caption, isRecording, recording).accept(finalizeEvent(file))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Видео 1", drafts.single().caption)
        assertEquals("video", drafts.single().type)
        assertArrayEquals(byteArrayOf(7, 8), drafts.single().bytes)
        assertFalse(file.exists())
        assertFalse(isRecording.value)
        assertNull(recording.value)
        // The test created this recording, so the test closes it.
        started.close()

        val active = activeRecording(app, file)
        val executor = Executors.newSingleThreadExecutor()
        // Disposing, as when leaving the screen, must close the active recording and shut down its
        // executor.
        RecordingDisposer(executor, MediaActionSound(), mutableStateOf(active)).dispose()
        assertTrue(active.isClosed)
        assertTrue(executor.isShutdown)
    }

    @Test
    fun withPermissionsCaptureShowsThePreviewSwitchesLensAndSurvivesTheShutter() {
        // Both permissions are granted up front, so the screen shows the preview rather than the
        // access text, which the last assert checks for.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openHome()
            compose.tap("Зафиксировать")
            compose.tap("Сдаю или снимаю")
            compose.onNodeWithContentDescription("Сменить камеру").performClick()
            // Pressing the shutter with no camera, then switching to Видео, must leave the shutter
            // in place.
            compose.onNodeWithContentDescription("Снять").performClick()
            compose.tap("Видео")
            compose.onNodeWithContentDescription("Снять").assertExists()
            assertFalse(compose.hasText("Нужен доступ к камере и микрофону"))
        }
    }
}
