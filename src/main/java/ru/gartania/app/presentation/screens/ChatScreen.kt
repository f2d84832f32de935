/*
 * A Compose screen collects a record of a conversation before it is deleted: typed lines with an
 * author, an optional screenshot picked from storage, an optional video captured into a cache
 * file, and extra attachments, then passes them all to viewModel.saveChat. The text fields, the
 * list of lines, the edit position and the video target URI are saveable. The picked bytes live in
 * plain remembered state. The two activity-result launchers fill that byte state, and their labels
 * switch to a tick once it is set. The bottom button is enabled once any one of the four sources
 * has content, and it is swapped for a spinner while the view model reports busy.
 */
package ru.gartania.app.presentation.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import ru.gartania.app.data.ChatLine
import ru.gartania.app.data.MediaDraft
import ru.gartania.app.presentation.components.ExtraAttachmentsSection
import ru.gartania.app.presentation.components.IntegrityTips
import ru.gartania.app.presentation.components.PrimaryButton
import ru.gartania.app.presentation.components.ScreenHeader
import ru.gartania.app.presentation.components.StepLabel
import ru.gartania.app.presentation.components.ScreenGradient
import ru.gartania.app.presentation.theme.Ink
import ru.gartania.app.presentation.theme.Muted
import ru.gartania.app.presentation.theme.Rust
import ru.gartania.app.presentation.theme.Sand
import ru.gartania.app.presentation.theme.GartaNiaTypography
import ru.gartania.app.presentation.vm.AppViewModel

/**
 * onSaved goes to the view model unchanged as its onDone callback, so the string it receives is
 * decided by saveChat.
 */
@Composable
fun ChatScreen(
    viewModel: AppViewModel,
    onBack: () -> Unit,
    onSaved: (String) -> Unit,
) {
    val context = LocalContext.current
    // The busy flow is collected only while the lifecycle is at least STARTED, and it chooses
    // between the spinner and the save button at the bottom.
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    // The typed fields, the lines and the recording target outlive a recreated activity, such as
    // one the system dropped while the camera app was open. Picked bytes do not.
    var title by rememberSaveable { mutableStateOf("") }
    // Starts as "Вы", and adding a line clears only the text, so several lines in a row by the
    // same author need no retyping.
    var who by rememberSaveable { mutableStateOf("Вы") }
    var text by rememberSaveable { mutableStateOf("") }
    // Holds the position in lines of the line being edited, or null when the add button appends a
    // new line.
    var editingIndex by rememberSaveable { mutableStateOf<Int?>(null) }
    // The saver flattens each line into two strings, so [A:"hi", B:"ok"] is saved as
    // ["A","hi","B","ok"]. Restore chunks that list by 2, which means both lambdas must keep the
    // who-then-text order.
    val lines = rememberSaveable(
        saver = listSaver(
            save = { list -> list.flatMap { listOf(it.who, it.text) } },
            restore = { saved -> saved.chunked(2) { (w, t) -> ChatLine(w, t) }.toMutableStateList() },
        ),
    ) { mutableStateListOf<ChatLine>() }
    // The whole picked file is read into memory here, and a later pick replaces it.
    var screenshot by remember { mutableStateOf<ByteArray?>(null) }
    // This MIME type is sent with the screenshot and falls back to image/jpeg when the resolver
    // reports no type.
    var screenshotMime by remember { mutableStateOf("image/jpeg") }
    var screenVideo by remember { mutableStateOf<ByteArray?>(null) }
    // The capture result reports only success, so the target URI must be kept, and survive
    // recreation, to read the file back. A Uri is Parcelable, so it can be saved.
    var screenUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    val attachments = remember { mutableStateListOf<MediaDraft>() }
    // A cancelled pick delivers null and leaves the earlier screenshot and MIME type untouched.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            screenshot = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            screenshotMime = context.contentResolver.getType(uri) ?: "image/jpeg"
        }
    }
    // CaptureVideo writes to the URI passed at launch and returns only a boolean. When it reports
    // failure or cancel, nothing is read and any earlier video stays attached.
    val screenRecorder = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { success ->
        if (success) {
            val u = screenUri
            if (u != null) {
                screenVideo = context.contentResolver.openInputStream(u)?.use { it.readBytes() }
            }
        }
    }

    // The header stays on top, the middle column scrolls, and the action column stays pinned at
    // the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ScreenGradient)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        ScreenHeader("Переписка", onBack)
        // weight(1f) gives this column the height left after the header and action area, so the
        // save button stays visible however long the content grows.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
        ) {
            StepLabel("Шаг 2 из 3")
            Spacer(Modifier.height(8.dp))
            Text(
                "Впишите реплики, приложите скрин, видео или файлы — пока сообщения не стёрли.",
                color = Muted,
                style = GartaNiaTypography.bodyLarge,
            )
            Spacer(Modifier.height(12.dp))
            IntegrityTips()
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                label = { Text("Название диалога") },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = fieldColors(),
            )
            Spacer(Modifier.height(16.dp))
            Text("Реплики", color = Ink, style = GartaNiaTypography.titleMedium)
            Spacer(Modifier.height(8.dp))
            if (lines.isEmpty()) {
                Text("Пока пусто — добавьте первую реплику.", color = Muted)
            }
            // Each button lambda captures the position this line had when the list was composed,
            // and it acts on that index.
            lines.forEachIndexed { index, line ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp)
                        .background(Sand, RoundedCornerShape(14.dp))
                        .padding(12.dp),
                ) {
                    Text(line.who, color = Rust, style = GartaNiaTypography.labelSmall)
                    Text(line.text, color = Ink, style = GartaNiaTypography.bodyLarge)
                    Row {
                        // The line is copied into the author and text fields, which overwrites
                        // anything typed there. The add button then turns into a save that
                        // replaces this line in place.
                        TextButton(
                            onClick = {
                                editingIndex = index
                                who = line.who
                                text = line.text
                            },
                        ) { Text("Изменить", color = Rust) }
                        // Removal goes by position. An edit of this line ends, and an edit of a
                        // later line follows it to its new index.
                        TextButton(
                            onClick = {
                                lines.removeAt(index)
                                editingIndex = editingIndex?.takeIf { it != index }?.let { if (it > index) it - 1 else it }
                            },
                        ) {
                            Text("Удалить", color = Ink)
                        }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = who,
                onValueChange = { who = it },
                label = { Text("Кто писал") },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = fieldColors(),
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                label = { Text("Текст") },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = fieldColors(),
            )
            // Blank or whitespace-only text is ignored. A blank author becomes "Кто-то", and only
            // the text is trimmed. When editingIndex lies inside the list, the line at that index
            // is replaced and edit mode ends; otherwise the line is appended.
            TextButton(
                onClick = {
                    if (text.isNotBlank()) {
                        val name = who.ifBlank { "Кто-то" }
                        val line = ChatLine(name, text.trim())
                        val ei = editingIndex
                        if (ei != null && lines.indices.contains(ei)) {
                            lines[ei] = line
                            editingIndex = null
                        } else {
                            lines.add(line)
                        }
                        // The author is kept for the next line, so a follow-up line by the same
                        // person needs only new text.
                        text = ""
                    }
                },
            ) {
                // The label shows whether the next tap will save an edit or add a new line.
                Text(
                    if (editingIndex != null) "Сохранить реплику" else "Добавить реплику",
                    color = Rust,
                )
            }
            TextButton(onClick = { picker.launch("image/*") }) {
                Text(
                    if (screenshot == null) "Приложить скрин чата" else "Скрин приложен ✓",
                    color = Rust,
                )
            }
            // Each launch gets a new file in cacheDir, named with the current millisecond time.
            // getUriForFile needs a FileProvider registered under "<package>.fileprovider" whose
            // paths cover that directory; otherwise it throws IllegalArgumentException. screenUri
            // is set before launch so the result callback can read the same file.
            TextButton(
                onClick = {
                    val file = File(context.cacheDir, "screen_${System.currentTimeMillis()}.mp4")
                    val uri = FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.fileprovider",
                        file,
                    )
                    screenUri = uri
                    screenRecorder.launch(uri)
                },
            ) {
                // The label shows a tick once the recorded bytes have been read back into
                // screenVideo.
                Text(
                    if (screenVideo == null) "Запись экрана" else "Запись экрана приложена ✓",
                    color = Rust,
                )
            }
            Text(
                "Запись экрана удобна, если переписку нельзя скопировать текстом.",
                color = Muted,
                style = GartaNiaTypography.bodyMedium,
            )
            Spacer(Modifier.height(12.dp))
            // The attachments list is passed to this section as a state list, so any changes it
            // makes appear here and are included in the save.
            ExtraAttachmentsSection(attachments)
            Spacer(Modifier.height(24.dp))
        }
        Column(
            modifier = Modifier.padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // While the view model reports busy, the button is not shown, so a second save cannot
            // start until the first one finishes.
            if (busy) {
                CircularProgressIndicator(color = Rust)
            } else {
                // The title may be empty. Content counts if there is at least one line, the
                // screenshot, the video or an attachment. Both lists are copied with toList, so
                // later edits on this screen do not reach the data already handed to saveChat.
                PrimaryButton(
                    text = "Зафиксировать диалог",
                    enabled = lines.isNotEmpty() || screenshot != null || screenVideo != null || attachments.isNotEmpty(),
                    onClick = {
                        viewModel.saveChat(
                            title = title,
                            lines = lines.toList(),
                            screenshot = screenshot,
                            onDone = onSaved,
                            screenVideo = screenVideo,
                            screenshotMime = screenshotMime,
                            attachments = attachments.toList(),
                        )
                    },
                )
            }
        }
    }
}
