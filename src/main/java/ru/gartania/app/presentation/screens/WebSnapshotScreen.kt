/*
 * Lets the user capture a web page as evidence in one of three ways: a screenshot fetched through
 * the view model's server call, a JPEG drawn from the embedded WebView, or an image picked from
 * the gallery. Optional extra attachments can be added, and everything is handed to saveWeb. All
 * three capture paths write the same shared state (screenshot bytes, MIME type and the serverMode
 * flag), so the last capture replaces earlier ones. The WebView reference exists only after
 * AndroidView's factory has run; until then the offline load and capture buttons do nothing.
 * Saving is offered only when there is a screenshot or an attachment, and a spinner replaces the
 * button while the view model is busy.
 */
package ru.gartania.app.presentation.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.view.View
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.gartania.app.data.MediaDraft
import ru.gartania.app.data.toJpegBytes
import ru.gartania.app.presentation.components.ExtraAttachmentsSection
import ru.gartania.app.presentation.components.IntegrityTips
import ru.gartania.app.presentation.components.PrimaryButton
import ru.gartania.app.presentation.components.ScreenHeader
import ru.gartania.app.presentation.components.StepLabel
import ru.gartania.app.presentation.components.ScreenGradient
import ru.gartania.app.presentation.theme.Brown
import ru.gartania.app.presentation.theme.Muted
import ru.gartania.app.presentation.theme.Rust
import ru.gartania.app.presentation.theme.GartaNiaTypography
import ru.gartania.app.presentation.vm.AppViewModel

@Composable
fun WebSnapshotScreen(viewModel: AppViewModel, onBack: () -> Unit, onSaved: (String) -> Unit) {
    // While true, the bottom area shows a spinner and the progress text instead of the save
    // button.
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    val context = LocalContext.current
    var url by remember { mutableStateOf("https://www.avito.ru") }
    var title by remember { mutableStateOf("Снимок объявления") }
    var pageTitle by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("Цена и описание на дату снимка") }
    // Set by the AndroidView factory so the load and capture buttons can reach the view; stays
    // null before the view is created.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // Holds the bytes of the current capture. Every path that sets it also sets screenshotMime and
    // serverMode to match.
    var screenshot by remember { mutableStateOf<ByteArray?>(null) }
    var screenshotMime by remember { mutableStateOf("image/jpeg") }
    var progressText by remember { mutableStateOf<String?>(null) }
    // Drives both the preview label and the note suffix, but is only read while a screenshot
    // exists, so starting as true has no visible effect.
    var serverMode by remember { mutableStateOf(true) }

    val attachments = remember { mutableStateListOf<MediaDraft>() }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Reads the whole picked file into memory. If the stream cannot be opened, this
            // assigns null and drops any earlier screenshot.
            screenshot = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            // Falls back to JPEG when the resolver reports no type for the URI.
            screenshotMime = context.contentResolver.getType(uri) ?: "image/jpeg"
            serverMode = false
        }
    }

    Column(Modifier.fillMaxSize().background(ScreenGradient).statusBarsPadding().navigationBarsPadding()) {
        ScreenHeader("Снимок страницы", onBack)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)
        ) {
            StepLabel("Для спора · шаг 2")
            Spacer(Modifier.height(8.dp))
            Text(
                "Серверный снимок предпочтительнее. Офлайн — через WebView. К снимку можно приложить видео и файлы.",
                color = Muted,
                style = GartaNiaTypography.bodyLarge,
            )
            Spacer(Modifier.height(12.dp))
            IntegrityTips()
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("Название") }, shape = RoundedCornerShape(12.dp), colors = fieldColors())
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text("Ссылка") }, shape = RoundedCornerShape(12.dp), colors = fieldColors())
            TextButton({
                val target = if (url.startsWith("http")) url else "https://$url"
                // Clears the previous status so a stale message is not shown while the new request
                // starts.
                progressText = null
                // A server result is always treated as PNG. A blank remote title keeps whatever
                // title the WebView last reported.
                viewModel.fetchServerWebSnapshot(
                    url = target,
                    onProgress = { progressText = it },
                    onResult = { bytes, remoteTitle ->
                        screenshot = bytes
                        screenshotMime = "image/png"
                        serverMode = true
                        if (!remoteTitle.isNullOrBlank()) pageTitle = remoteTitle
                        progressText = "Серверный снимок готов"
                    },
                    onError = { progressText = it },
                )
            }) { Text("Загрузить серверный снимок", color = Rust) }
            progressText?.let {
                Text(it, color = Muted, style = GartaNiaTypography.bodyMedium)
            }
            val bytes = screenshot
            if (bytes != null) {
                // The decode is keyed on the array instance, so it reruns only when a new capture
                // is assigned. If the bytes cannot be decoded, the preview is hidden but the bytes
                // are still saved.
                val bmp = remember(bytes) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
                if (bmp != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        if (serverMode) "Результат сервера" else "Офлайн-снимок",
                        color = Rust,
                        style = GartaNiaTypography.labelSmall,
                    )
                    Image(
                        bmp.asImageBitmap(), "Снимок",
                        Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            TextButton({
                val target = if (url.startsWith("http")) url else "https://$url"
                // Loads into the existing view; editing the URL field alone never reloads the
                // page.
                webView?.loadUrl(target)
            }) { Text("Перейти по ссылке (офлайн)", color = Rust) }

            Box(Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(16.dp)).background(Brown)) {
                AndroidView(
                    factory = { ctx ->
                        WebView(ctx).apply {
                            // The factory runs once per view, so the initial page uses the URL as
                            // it was at creation.
                            settings.javaScriptEnabled = true
                            // Every finished page overwrites pageTitle, including a title that
                            // came from the server.
                            webViewClient = PageTitleWebViewClient { t -> pageTitle = t }
                            loadUrl(if (url.startsWith("http")) url else "https://$url")
                            webView = this
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    // Leaving the screen stops the page and frees the view.
                    onRelease = { it.destroy() },
                )
            }
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = { Text("Заметка") }, shape = RoundedCornerShape(12.dp), colors = fieldColors())
            TextButton({
                // Returns early, doing nothing, if the WebView has not been created yet.
                val view = webView ?: return@TextButton
                // Captures only what the view currently shows at its on-screen size, not the full
                // scrolled page.
                screenshot = captureViewJpeg(view)
                serverMode = false
                screenshotMime = "image/jpeg"
                progressText = "Офлайн-снимок готов"
            }) { Text("Сохранить офлайн-снимок вкладки", color = Rust) }

            TextButton({ picker.launch("image/*") }) {
                Text("🖼 Заменить снимок из галереи", color = Rust)
            }

            Spacer(Modifier.height(12.dp))
            ExtraAttachmentsSection(
                attachments = attachments,
                lead = "Дополнительно — видео объявления, PDF, договоры и любые файлы.",
            )

            Spacer(Modifier.height(24.dp))
        }

        Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            if (busy) {
                CircularProgressIndicator(color = Rust)
                progressText?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = Muted, style = GartaNiaTypography.bodyMedium)
                }
            } else {
                // The save button is enabled by a screenshot, by at least one attachment, or by
                // both.
                val hasContent = screenshot != null || attachments.isNotEmpty()
                // The note gets a suffix describing the content. For example, a note of "X" with
                // an offline screenshot and two attachments becomes "X · офлайн-снимок · вложений:
                // 2". The page title falls back to a fixed label when blank, and the attachments
                // are copied into a plain list before being passed on.
                PrimaryButton(
                    text = "Сохранить снимок",
                    onClick = {
                        val noteSuffix = buildString {
                            append(note)
                            if (screenshot != null) {
                                if (serverMode) append(" · серверный снимок") else append(" · офлайн-снимок")
                            }
                            if (attachments.isNotEmpty()) append(" · вложений: ${attachments.size}")
                        }
                        viewModel.saveWeb(
                            title, url, pageTitle.ifBlank { "Страница" },
                            noteSuffix, screenshot, onSaved,
                            screenshotMime,
                            attachments.toList(),
                        )
                    },
                    enabled = hasContent,
                )
            }
        }
    }
}

/**
 * Renders the view into a bitmap of its current size and encodes it with toJpegBytes at quality
 * 85. Each dimension is raised to at least 1 because Bitmap.createBitmap rejects zero sizes, which
 * a view has before layout.
 */
private fun captureViewJpeg(view: View): ByteArray {
    val bitmap = Bitmap.createBitmap(
        view.width.coerceAtLeast(1),
        view.height.coerceAtLeast(1),
        Bitmap.Config.ARGB_8888,
    )
    // Drawing onto a Canvas backed by the bitmap fills it with the view's current rendering.
    view.draw(Canvas(bitmap))
    return bitmap.toJpegBytes(85)
}
