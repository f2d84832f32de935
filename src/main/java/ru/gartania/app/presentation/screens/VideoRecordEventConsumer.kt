/*
 * Adapts CameraX video recording events to onVideoRecordEvent, passing each event along with the
 * output file and the shared draft, caption, recording-flag and active-recording state.
 */
package ru.gartania.app.presentation.screens

import android.content.Context
import androidx.camera.video.Recording
import androidx.camera.video.VideoRecordEvent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.util.Consumer
import java.io.File

/** Коллбэк CameraX для записи видео. */
internal class VideoRecordEventConsumer(
    private val file: File,
    private val context: Context,
    private val drafts: SnapshotStateList<DraftShot>,
    private val captionState: MutableState<String>,
    private val isRecordingState: MutableState<Boolean>,
    private val activeRecording: MutableState<Recording?>,
) : Consumer<VideoRecordEvent> {
    override fun accept(event: VideoRecordEvent) {
        // All event handling lives in onVideoRecordEvent; this class only holds the references it
        // needs for each call.
        onVideoRecordEvent(file, context, drafts, captionState, isRecordingState, activeRecording, event)
    }
}
