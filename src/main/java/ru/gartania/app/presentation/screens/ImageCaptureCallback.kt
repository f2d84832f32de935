/*
 * Handles one CameraX still capture. The frame is turned into JPEG bytes on the callback's thread,
 * and then the main executor plays the shutter sound and appends a DraftShot. Caption and
 * capturing flags are shared Compose state, and they are reset after the frame is stored or the
 * capture fails.
 */
package ru.gartania.app.presentation.screens

import android.content.Context
import android.media.MediaActionSound
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.content.ContextCompat

/** CameraX callback захвата кадра. */
internal class ImageCaptureCallback(
    private val context: Context,
    private val drafts: SnapshotStateList<DraftShot>,
    private val shutter: MediaActionSound,
    private val captionState: MutableState<String>,
    private val capturingState: MutableState<Boolean>,
) : ImageCapture.OnImageCapturedCallback() {
    override fun onCaptureSuccess(image: ImageProxy) {
        // The bytes are extracted before close(), because a closed ImageProxy no longer gives
        // access to its image data.
        val bytes = imageProxyToJpeg(image)
        image.close()
        ContextCompat.getMainExecutor(context).execute {
            // runCatching means a failure of the shutter sound cannot stop the draft from being
            // saved.
            runCatching { shutter.play(MediaActionSound.SHUTTER_CLICK) }
            val caption = captionState.value
                .ifBlank { "Кадр ${drafts.size + 1}" }
            drafts += DraftShot(bytes = bytes, caption = caption)
            captionState.value = ""
            capturingState.value = false
        }
    }

    override fun onError(exception: ImageCaptureException) {
        ContextCompat.getMainExecutor(context).execute {
            capturingState.value = false
        }
    }
}
