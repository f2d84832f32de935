/*
 * Releases camera resources when the effect leaves composition. Any active recording is stopped
 * first, then the camera executor is shut down and the shutter sound is freed.
 */
package ru.gartania.app.presentation.screens

import android.media.MediaActionSound
import androidx.camera.video.Recording
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.util.concurrent.ExecutorService

/** Отпускает recording/executor/shutter при уходе с экрана. */
internal class RecordingDisposer(
    private val cameraExecutor: ExecutorService,
    private val shutter: MediaActionSound,
    private val activeRecording: MutableState<Recording?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The value is null when nothing is recording, so the stop is skipped.
        activeRecording.value?.stop()
        cameraExecutor.shutdown()
        shutter.release()
    }
}
