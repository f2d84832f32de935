/*
 * Runs the capture step of a scene. The user takes photos, records videos or picks files, and each
 * result joins an in-memory list of drafts; the save button sends that list, a title and, for ORAL
 * scenes, three deal fields to AppViewModel.saveMedia. The CameraX use cases are created once for
 * the composition. A LaunchedEffect binds them again whenever the mode, the lens, the permission
 * result or the bindTick counter changes, and creating the PreviewView or tapping a switch bumps
 * that counter. Capture callbacks run on one background executor and receive MutableState objects
 * rather than values, so they can change the caption and the recording flags. A draft whose
 * caption field is blank gets a numbered label, and the field is cleared after each capture.
 */
package ru.gartania.app.presentation.screens

import android.Manifest
import android.content.Context
import android.media.MediaActionSound
import android.graphics.BitmapFactory
import android.view.Surface
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.google.accompanist.permissions.isGranted
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.gartania.app.data.DealDraft
import ru.gartania.app.data.MediaDraft
import ru.gartania.app.data.RecordsRepository
import ru.gartania.app.data.SceneType
import ru.gartania.app.data.mimeToShotType
import ru.gartania.app.presentation.components.IntegrityTips
import ru.gartania.app.presentation.components.PrimaryButton
import ru.gartania.app.presentation.components.ScreenGradient
import ru.gartania.app.presentation.components.ScreenHeader
import ru.gartania.app.presentation.components.StepLabel
import ru.gartania.app.presentation.theme.GartaNiaTypography
import ru.gartania.app.presentation.theme.Ink
import ru.gartania.app.presentation.theme.Line
import ru.gartania.app.presentation.theme.Muted
import ru.gartania.app.presentation.theme.Rust
import ru.gartania.app.presentation.theme.Sand
import ru.gartania.app.presentation.theme.WhiteCard
import ru.gartania.app.presentation.vm.AppViewModel
import java.util.concurrent.Executors

/**
 * sceneId is resolved through SceneType.fromId. onBack goes to the header, and onSaved is passed
 * unchanged to viewModel.saveMedia, which decides when to call it.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun CaptureScreen(
    sceneId: String,
    viewModel: AppViewModel,
    onBack: () -> Unit,
    onSaved: (String) -> Unit,
) {
    // scene sets the header title and the title placeholder, and decides whether the deal fields
    // are shown and sent on save.
    val scene = SceneType.fromId(sceneId)
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // While busy is true, the save button is replaced by a spinner, so a save cannot be started
    // twice from this screen.
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    // Camera and microphone are requested together, and the preview appears only when both are
    // granted; audio is checked again separately when each recording starts.
    val permissions = rememberMultiplePermissionsState(
        listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
    )
    // Drafts are held with remember, not rememberSaveable, so they last only as long as this
    // composition; the list keeps the order in which items were added.
    val drafts = remember { mutableStateListOf<DraftShot>() }
    var title by remember { mutableStateOf("") }
    // The camera callbacks take these states as objects; the screen reads them through `by`.
    val captionState = remember { mutableStateOf("") }
    var caption by captionState
    var dealWhat by remember { mutableStateOf("") }
    var dealWhen by remember { mutableStateOf("") }
    var dealPrice by remember { mutableStateOf("") }
    // Blocks a second takePicture while one is in flight. This file only ever sets it to true;
    // ImageCaptureCallback receives the state object itself.
    val capturingState = remember { mutableStateOf(false) }
    var capturing by capturingState
    var mode by remember { mutableStateOf(CaptureMode.Photo) }
    // Starts on the back lens. A failed bind also resets it to the back lens.
    var lensFacing by remember { mutableIntStateOf(CameraSelector.LENS_FACING_BACK) }
    // Bumped to force the camera use cases to be bound again.
    var bindTick by remember { mutableIntStateOf(0) }
    val isRecordingState = remember { mutableStateOf(false) }
    var isRecording by isRecordingState
    // Kept in state so that stopRecording, the Finalize handler and RecordingDisposer all see the
    // same Recording.
    val activeRecordingState = remember { mutableStateOf<Recording?>(null) }
    var activeRecording by activeRecordingState
    // The binding effect needs this view's surfaceProvider. While it is null the effect returns
    // early, and the AndroidView factory bumps bindTick once the view exists.
    var previewViewRef by remember { mutableStateOf<PreviewView?>(null) }
    // The sound is loaded once and shared with the photo callback and with RecordingDisposer.
    val shutter = remember {
        MediaActionSound().apply { load(MediaActionSound.SHUTTER_CLICK) }
    }
    val imageCapture = remember {
        ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .build()
    }
    // Recorder is the output that prepareRecording is called on, through videoCapture.output
    // further down.
    val recorder = remember {
        Recorder.Builder()
            .setQualitySelector(QualitySelector.from(Quality.HD))
            .build()
    }
    val videoCapture = remember { VideoCapture.withOutput(recorder) }
    // One thread runs every photo callback and video event, so they are handled one at a time, in
    // the order they arrive.
    val cameraExecutor = remember { Executors.newSingleThreadExecutor() }

    // Recording.stop() only asks CameraX to end the clip; the Finalize event comes later on
    // cameraExecutor. The flags are cleared here so the UI updates at once. Calling this with no
    // active recording just sets the flags again.
    fun stopRecording() {
        activeRecording?.stop()
        activeRecording = null
        isRecording = false
    }

    // Lives as long as the screen's composition; the file-picker work is launched in it.
    val scope = rememberCoroutineScope()
    // Picked files are read off the main thread; drafts and the caption change back on the main
    // thread, named so that this holds under any effect dispatcher (UI tests run effects unconfined).
    val docLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        scope.launch(Dispatchers.Main) {
            // Files are handled one after another. A uri whose stream cannot be opened (null) is
            // skipped without adding a draft.
            uris.forEach { uri ->
                context.contentResolver.openInputStream(uri)?.use { stream ->
                    val bytes = withContext(Dispatchers.IO) { stream.readBytes() }
                    // Falls back to a generic binary type when the resolver cannot name one;
                    // mimeToShotType then decides the draft type from it.
                    val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
                    val type = mimeToShotType(mime)
                    // The index is read again for each file. For example, picking two files into a
                    // list of 3 with a blank caption gives labels numbered 4 and 5. A typed
                    // caption is used for every file in the batch, because it is only cleared
                    // after the loop.
                    val shotCaption = caption.ifBlank { RecordsRepository.labelForType(type, drafts.size + 1) }
                    drafts.add(DraftShot(bytes, shotCaption, type, mime))
                }
            }
            // Runs once per pick, even when the user cancelled and uris is empty.
            caption = ""
        }
    }

    // Asks only once, on first composition; a denial is not asked again from here.
    LaunchedEffect(Unit) {
        if (!permissions.allPermissionsGranted) {
            permissions.launchMultiplePermissionRequest()
        }
    }

    // Each key change cancels and relaunches this block, which registers a new listener that binds
    // the camera again.
    LaunchedEffect(
        mode,
        lensFacing,
        bindTick,
        permissions.allPermissionsGranted,
    ) {
        // Document mode uses the file picker instead of the camera, so nothing is bound for it.
        if (!permissions.allPermissionsGranted || mode == CaptureMode.Document) return@LaunchedEffect
        val view = previewViewRef ?: return@LaunchedEffect
        // getInstance is asynchronous. The listener runs on the main executor because CameraX
        // binding has to happen on the main thread.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        cameraProviderFuture.addListener(
            {
                // Inside the listener the future has already completed, so get() returns without
                // waiting.
                val provider = cameraProviderFuture.get()
                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(view.surfaceProvider)
                }
                // lensFacing is read when the effect launches; a later switch relaunches the
                // effect rather than changing this selector.
                val selector = CameraSelector.Builder().requireLensFacing(lensFacing).build()
                // display is null until the view is attached; ROTATION_0 is then used.
                // Rotation is set before binding so saved photos and videos follow the display
                // orientation at bind time.
                val rotation = view.display?.rotation ?: Surface.ROTATION_0
                imageCapture.targetRotation = rotation
                videoCapture.targetRotation = rotation
                // Unbinding first keeps only the current mode's pair bound, so imageCapture and
                // videoCapture are never bound at the same time.
                provider.unbindAll()
                // If binding throws, for example when no camera faces the requested way, the lens
                // falls back to the back one. That is a key change, so the effect runs again. If
                // the lens was already the back one, the key does not change and nothing reruns.
                try {
                    when (mode) {
                        CaptureMode.Photo ->
                            provider.bindToLifecycle(lifecycleOwner, selector, preview, imageCapture)
                        CaptureMode.Video ->
                            provider.bindToLifecycle(lifecycleOwner, selector, preview, videoCapture)
                        // Not reached, because of the early return above; the branch only makes
                        // the when cover every mode.
                        CaptureMode.Document -> Unit
                    }
                } catch (_: Exception) {
                    lensFacing = CameraSelector.LENS_FACING_BACK
                }
            },
            ContextCompat.getMainExecutor(context),
        )
    }

    // DisposableEffect takes the object built here as its result, so that object's dispose runs
    // when CaptureScreen leaves the composition.
    DisposableEffect(Unit) { RecordingDisposer(cameraExecutor, shutter, activeRecordingState) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ScreenGradient)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        ScreenHeader(title = scene.title, onBack = onBack)
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
        ) {
            StepLabel("Шаг 2 из 3 · снимите")
            Spacer(Modifier.height(8.dp))
            Text(
                "Фото, видео или документы — всё попадёт в сейф. Портрет и ландшафт поддерживаются.",
                color = Muted,
                style = GartaNiaTypography.bodyLarge,
            )
            Spacer(Modifier.height(12.dp))
            IntegrityTips()
            Spacer(Modifier.height(12.dp))

            // Photo and Video bump bindTick so the matching use case gets bound. Document does not
            // bump it, since nothing is bound in that mode. Photo and Document end any running
            // recording first.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = mode == CaptureMode.Photo,
                    onClick = {
                        stopRecording()
                        mode = CaptureMode.Photo
                        bindTick++
                    },
                    label = { Text("Фото") },
                    leadingIcon = { Icon(Icons.Default.PhotoCamera, null) },
                )
                FilterChip(
                    selected = mode == CaptureMode.Video,
                    onClick = { mode = CaptureMode.Video; bindTick++ },
                    label = { Text("Видео") },
                    leadingIcon = { Icon(Icons.Default.Videocam, null) },
                )
                FilterChip(
                    selected = mode == CaptureMode.Document,
                    onClick = {
                        stopRecording()
                        mode = CaptureMode.Document
                    },
                    label = { Text("Документ") },
                    leadingIcon = { Icon(Icons.Default.Description, null) },
                )
            }
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Название") },
                placeholder = {
                    Text(if (scene == SceneType.RENT) "Ленина 10, въезд" else "Короткое имя")
                },
                shape = RoundedCornerShape(12.dp),
                colors = fieldColors(),
            )

            // These values are sent only for ORAL scenes, wrapped in DealDraft when the user
            // saves.
            if (scene == SceneType.ORAL) {
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(dealWhat, { dealWhat = it }, Modifier.fillMaxWidth(), label = { Text("Что") }, shape = RoundedCornerShape(12.dp), colors = fieldColors())
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(dealWhen, { dealWhen = it }, Modifier.fillMaxWidth(), label = { Text("Когда") }, shape = RoundedCornerShape(12.dp), colors = fieldColors())
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(dealPrice, { dealPrice = it }, Modifier.fillMaxWidth(), label = { Text("Цена") }, shape = RoundedCornerShape(12.dp), colors = fieldColors())
            }

            Spacer(Modifier.height(12.dp))
            when (mode) {
                CaptureMode.Document -> {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(140.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(Sand)
                            .clickable { docLauncher.launch("*/*") },
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(Icons.Default.Description, null, tint = Rust)
                            Spacer(Modifier.height(8.dp))
                            Text("Выбрать PDF или файлы", color = Muted)
                        }
                    }
                }
                else -> if (permissions.allPermissionsGranted) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(280.dp)
                            .clip(RoundedCornerShape(20.dp))
                            .background(Ink),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The first binding attempt finds previewViewRef null, so the factory
                        // stores the new view and bumps bindTick to trigger a real bind. update
                        // binds again only when AndroidView hands over a different view instance.
                        AndroidView(
                            factory = { ctx ->
                                PreviewView(ctx).apply {
                                    previewViewRef = this
                                    bindTick++
                                }
                            },
                            modifier = Modifier.fillMaxSize(),
                            update = { view ->
                                if (previewViewRef !== view) {
                                    previewViewRef = view
                                    bindTick++
                                }
                            },
                        )
                        // Switching lens rebinds the camera, so a running recording is stopped
                        // first. The toggle goes back to front, or any other value to back.
                        IconButton(
                            onClick = {
                                stopRecording()
                                lensFacing = if (lensFacing == CameraSelector.LENS_FACING_BACK) {
                                    CameraSelector.LENS_FACING_FRONT
                                } else {
                                    CameraSelector.LENS_FACING_BACK
                                }
                                bindTick++
                            },
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(8.dp)
                                .background(WhiteCard.copy(alpha = 0.85f), RoundedCornerShape(50)),
                        ) {
                            Icon(Icons.Default.Cameraswitch, "Сменить камеру", tint = Ink)
                        }
                        if (isRecording) {
                            Text(
                                "Идёт запись…",
                                modifier = Modifier
                                    .align(Alignment.TopCenter)
                                    .padding(12.dp)
                                    .background(Rust, RoundedCornerShape(8.dp))
                                    .padding(horizontal = 10.dp, vertical = 4.dp),
                                color = WhiteCard,
                                style = GartaNiaTypography.labelLarge,
                            )
                        }
                        IconButton(
                            onClick = {
                                if (mode == CaptureMode.Photo) {
                                    // A tap while a photo is still in flight is ignored.
                                    if (capturing) return@IconButton
                                    capturing = true
                                    imageCapture.takePicture(
                                        cameraExecutor,
                                        ImageCaptureCallback(context, drafts, shutter, captionState, capturingState),
                                    )
                                } else {
                                    if (isRecording) {
                                        stopRecording()
                                    } else {
                                        // Each clip goes to its own cache file, named after the
                                        // current time in milliseconds; the Finalize handler
                                        // deletes it once it has been read.
                                        val outFile = File(context.cacheDir, "vid_${System.currentTimeMillis()}.mp4")
                                        var pending = videoCapture.output.prepareRecording(
                                            context,
                                            FileOutputOptions.Builder(outFile).build(),
                                        )
                                        // Audio is added only if RECORD_AUDIO is granted at the
                                        // moment of the tap; otherwise the clip is recorded
                                        // without sound.
                                        val audioOk = permissions.permissions.any {
                                            it.permission == Manifest.permission.RECORD_AUDIO && it.status.isGranted
                                        }
                                        if (audioOk) {
                                            pending = pending.withAudioEnabled()
                                        }
                                        // Recording events are delivered on cameraExecutor. The
                                        // returned Recording is kept so that stopRecording and
                                        // RecordingDisposer can end the clip.
                                        activeRecording = pending.start(
                                            cameraExecutor,
                                            VideoRecordEventConsumer(outFile, context, drafts, captionState, isRecordingState, activeRecordingState),
                                        )
                                        isRecording = true
                                    }
                                }
                            },
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .padding(16.dp)
                                .size(64.dp)
                                .clip(RoundedCornerShape(50))
                                .background(if (isRecording) Ink else Rust),
                        ) {
                            Icon(
                                when {
                                    // The video icon turns into a stop icon while recording,
                                    // matching the toggle in onClick.
                                    mode == CaptureMode.Video && isRecording -> Icons.Default.Stop
                                    mode == CaptureMode.Video -> Icons.Default.Videocam
                                    else -> Icons.Default.PhotoCamera
                                },
                                "Снять",
                                tint = WhiteCard,
                            )
                        }
                    }
                } else {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(160.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(Sand),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("Нужен доступ к камере и микрофону", color = Muted)
                    }
                }
            }

            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = caption,
                onValueChange = { caption = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Подпись") },
                shape = RoundedCornerShape(12.dp),
                colors = fieldColors(),
            )

            Spacer(Modifier.height(12.dp))
            // Counts finished drafts only; a clip still recording is not included until its
            // Finalize event adds it.
            Text("Файлы: ${drafts.size}", color = Ink, style = GartaNiaTypography.titleMedium)
            Spacer(Modifier.height(8.dp))
            drafts.forEachIndexed { i, shot ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(WhiteCard)
                        .border(1.dp, Line, RoundedCornerShape(12.dp))
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Only image types get a thumbnail. Decoding is remembered per byte array, so
                    // recomposition does not decode again. If decoding fails (null), no thumbnail
                    // is drawn.
                    if (shot.mimeType.startsWith("image")) {
                        val bmp = remember(shot.bytes) {
                            BitmapFactory.decodeByteArray(shot.bytes, 0, shot.bytes.size)
                        }
                        if (bmp != null) {
                            Image(
                                bitmap = bmp.asImageBitmap(),
                                contentDescription = null,
                                modifier = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)),
                                contentScale = ContentScale.Crop,
                            )
                        }
                    } else {
                        // Every type other than image or video gets the document icon.
                        Icon(
                            if (shot.type == "video") Icons.Default.Videocam else Icons.Default.Description,
                            null,
                            modifier = Modifier.size(40.dp),
                            tint = Rust,
                        )
                    }
                    Column(Modifier.weight(1f)) {
                        // The number is the draft's current position, so numbers move up after a
                        // removal, while captions keep the number they were given.
                        Text("${i + 1}. ${shot.caption}", color = Ink, style = GartaNiaTypography.titleMedium)
                        Text(RecordsRepository.typeLabelRu(shot.type), color = Muted, style = GartaNiaTypography.bodyMedium)
                    }
                    Icon(Icons.Default.Check, null, tint = Rust)
                    // Removes by the index at the time of composition; the list then recomposes
                    // and renumbers.
                    TextButton(onClick = { drafts.removeAt(i) }) { Text("Удалить") }
                }
            }
            Spacer(Modifier.height(80.dp))
        }

        Box(modifier = Modifier.padding(20.dp)) {
            if (busy) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = Rust)
            } else {
                // Save needs at least one draft and no clip recording. DraftShot fields are copied
                // one-for-one into MediaDraft, and the deal is null for every scene except ORAL.
                PrimaryButton(
                    text = "Сохранить в сейф",
                    onClick = {
                        stopRecording()
                        val deal = if (scene == SceneType.ORAL) {
                            DealDraft(dealWhat, dealWhen, dealPrice)
                        } else {
                            null
                        }
                        viewModel.saveMedia(
                            scene,
                            title,
                            drafts.map { MediaDraft(it.bytes, it.caption, it.type, it.mimeType) },
                            deal,
                            onSaved,
                        )
                    },
                    // Off while a clip records: its draft comes only with the Finalize event.
                    enabled = drafts.isNotEmpty() && !isRecording,
                )
            }
        }
    }
}

/**
 * One shared colour set for every OutlinedTextField on this screen.
 */
@Composable
fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = Rust,
    unfocusedBorderColor = Line,
    focusedContainerColor = WhiteCard,
    unfocusedContainerColor = WhiteCard,
    cursorColor = Rust,
)

/**
 * Copies the bytes left in plane 0. With ImageCapture's default JPEG output, that plane holds the
 * whole compressed image. Reading moves the buffer's position to its limit, so a second call on
 * the same image returns an empty array. The ImageProxy is not closed here, so the caller still
 * owns it.
 */
internal fun imageProxyToJpeg(image: ImageProxy): ByteArray {
    val buffer = image.planes[0].buffer
    val bytes = ByteArray(buffer.remaining())
    buffer.get(bytes)
    return bytes
}

/**
 * The recording's Finalize event: the file's bytes become a video draft, the temp file goes and
 * the recording state is cleared on the main thread.
 */
internal fun onVideoRecordEvent(
    outFile: File,
    context: Context,
    drafts: SnapshotStateList<DraftShot>,
    captionState: MutableState<String>,
    isRecordingState: MutableState<Boolean>,
    activeRecordingState: MutableState<Recording?>,
    event: VideoRecordEvent,
) {
    // These delegates read and write the shared states, so the changes show on CaptureScreen.
    var caption by captionState
    var isRecording by isRecordingState
    var activeRecording by activeRecordingState
    // Start, status and pause events are ignored; only the final event changes anything.
    if (event is VideoRecordEvent.Finalize) {
        // The file is read on the thread that delivers the event (cameraExecutor as started in
        // CaptureScreen), before any work is posted to the main thread.
        if (!event.hasError() && outFile.exists()) {
            val bytes = outFile.readBytes()
            ContextCompat.getMainExecutor(context).execute {
                // The caption is read when the post runs on the main thread, so text typed during
                // recording is used. With a blank caption and 2 drafts already in the list, the
                // label ends in 3.
                val shotCaption = caption.ifBlank { "Видео ${drafts.size + 1}" }
                drafts.add(DraftShot(bytes, shotCaption, "video", "video/mp4"))
                caption = ""
            }
        }
        // The file is deleted whether or not the clip succeeded; on success its bytes are already
        // held in memory.
        outFile.delete()
        // This post is queued after the draft post on the same main executor. isRecording
        // therefore turns false, re-enabling Save, only after the draft is in the list. On an
        // error the flags are cleared without adding a draft.
        ContextCompat.getMainExecutor(context).execute {
            isRecording = false
            activeRecording = null
        }
    }
}
