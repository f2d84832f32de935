package androidx.camera.video

import android.content.Context
import android.net.Uri
import java.io.File

// CameraX makes its recordings and events through package-private factories; with no camera here,
// the capture callbacks' test takes them from this package.

fun finalizeEvent(file: File): VideoRecordEvent.Finalize = VideoRecordEvent.finalize(
    FileOutputOptions.Builder(file).build(),
    RecordingStats.of(0, file.length(), AudioStats.of(AudioStats.AUDIO_STATE_DISABLED, null, 0.0, 0)),
    OutputResults.of(Uri.fromFile(file)),
)

fun activeRecording(context: Context, file: File): Recording =
    Recording.from(Recorder.Builder().build().prepareRecording(context, FileOutputOptions.Builder(file).build()), 1)
