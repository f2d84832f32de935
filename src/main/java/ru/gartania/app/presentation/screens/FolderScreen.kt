/*
 * Shows one saved folder and its shots, and starts sharing and protocol actions for it through
 * AppViewModel. Folder, shots, busy flag, message and protocol result all arrive as view-model
 * flows collected with lifecycle awareness, so every emission recomposes the screen. Share actions
 * hand a callback to the view model, which passes back a content Uri that the callback wraps in an
 * ACTION_SEND chooser. Until the folder flow emits, the body shows only a spinner. A locked folder
 * hides both sharing and the protocol section.
 */
package ru.gartania.app.presentation.screens

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.gartania.app.data.RecordsRepository
import ru.gartania.app.data.SceneType
import ru.gartania.app.presentation.components.DealGrid
import ru.gartania.app.presentation.components.PrimaryButton
import ru.gartania.app.presentation.components.ScreenGradient
import ru.gartania.app.presentation.components.ScreenHeader
import ru.gartania.app.presentation.components.StampChip
import ru.gartania.app.presentation.theme.GartaNiaTypography
import ru.gartania.app.presentation.theme.Ink
import ru.gartania.app.presentation.theme.Line
import ru.gartania.app.presentation.theme.Muted
import ru.gartania.app.presentation.theme.Rust
import ru.gartania.app.presentation.theme.Sand
import ru.gartania.app.presentation.theme.Soft
import ru.gartania.app.presentation.theme.WhiteCard
import ru.gartania.app.presentation.vm.AppViewModel

/**
 * folderId keys both observed flows and every view-model action started here; onBack is only
 * forwarded to the header's back control.
 */
@Composable
fun FolderScreen(
    folderId: String,
    viewModel: AppViewModel,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // initialValue null keeps the body in its loading branch until the first folder emission, and
    // shots start empty so no cards render before data arrives.
    val folder by viewModel.observeFolder(folderId).collectAsStateWithLifecycle(initialValue = null)
    val shots by viewModel.observeShots(folderId).collectAsStateWithLifecycle(initialValue = emptyList())
    // busy, message and protocolResult are collected without folderId, so they show whatever the
    // view model currently holds.
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()
    val protocolResult by viewModel.protocolResult.collectAsStateWithLifecycle()

    Column(Modifier.fillMaxSize().background(ScreenGradient).statusBarsPadding().navigationBarsPadding()) {
        ScreenHeader(folder?.title ?: "Запись", onBack) {
            // The lock check comes first, so a locked folder never gets a share button even while
            // busy; while busy, the spinner replaces the button so a second share cannot start.
            if (folder?.locked == true) {
                Icon(Icons.Default.Lock, "Только вы", tint = Soft, modifier = Modifier.padding(12.dp))
            } else if (busy) {
                CircularProgressIndicator(color = Rust, strokeWidth = 2.dp, modifier = Modifier.padding(12.dp))
            } else {
                // The chooser is launched only from the callback, after shareFolder has produced a
                // Uri for the folder archive.
                IconButton(onClick = {
                    viewModel.shareFolder(context, folderId) { uri ->
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "application/zip"
                            putExtra(Intent.EXTRA_STREAM, uri)
                            // The receiving app gets read access to the content Uri through this
                            // flag; without it, opening the stream would fail with a permission
                            // error.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            // orEmpty turns a missing title into an empty suffix instead of the
                            // text "null".
                            putExtra(Intent.EXTRA_SUBJECT, "БылоТак · ${folder?.title.orEmpty()}")
                        }
                        context.startActivity(Intent.createChooser(send, "Поделиться паспортом"))
                    }
                }) { Icon(Icons.Default.Share, null, tint = Ink) }
            }
        }

        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
        ) {
            // folder is a delegated property and cannot be smart-cast, so it is copied to a local
            // value to use it as non-null below.
            val f = folder
            if (f != null) {
                val scene = SceneType.fromId(f.sceneId)
                StampChip(
                    "Время с телефона: ${
                        RecordsRepository.formatDate(f.capturedAtMillis)
                    }${if (f.locked) " · только вы" else ""}"
                )
                Spacer(Modifier.height(8.dp))
                Text("Корень ${f.fingerprint} · Стриббог-512 · ${scene.title}", color = Soft, style = GartaNiaTypography.bodyMedium)

                if (f.locked) {
                    Spacer(Modifier.height(8.dp))
                    Text("Только вы видите. Поделиться нельзя.", color = Rust, style = GartaNiaTypography.bodyMedium)
                }

                // The deal grid appears only when dealWhat has visible text; dealWhen and
                // dealPrice may still be null and are passed as empty strings.
                if (!f.dealWhat.isNullOrBlank()) {
                    Spacer(Modifier.height(12.dp))
                    DealGrid(f.dealWhat.orEmpty(), f.dealWhen.orEmpty(), f.dealPrice.orEmpty())
                }

                Spacer(Modifier.height(16.dp))
                // Locked folders skip this whole block, including any protocolResult display.
                if (!f.locked) {
                    // The order button shows only while there is neither a protocol flag nor a
                    // stored password; either one alone switches to the ready panel, e.g.
                    // hasProtocol false but a saved password still shows "ready".
                    if (!f.hasProtocol && f.protocolPassword.isNullOrBlank()) {
                        PrimaryButton(
                            "Сделать протокол · 400 ₽",
                            onClick = { viewModel.createProtocol(folderId) },
                            enabled = !busy
                        )
                        Spacer(Modifier.height(6.dp))
                        Text("Синхронизация на сервер → оплата-заглушка → PDF с паролем.", color = Muted, style = GartaNiaTypography.bodyMedium)
                    } else {
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .background(Sand)
                                .padding(14.dp)
                        ) {
                            Text("Протокол готов", color = Ink, style = GartaNiaTypography.titleMedium)
                            Spacer(Modifier.height(6.dp))
                            // The folder's stored password wins, then the latest protocolResult
                            // password, and a dash is the last fallback.
                            val pass = f.protocolPassword ?: protocolResult?.password ?: "—"
                            Text("Пароль доступа: $pass", color = Rust, style = GartaNiaTypography.bodyLarge)
                            Spacer(Modifier.height(8.dp))
                            TextButton(onClick = {
                                viewModel.shareProtocolPdf(context, folderId) { uri ->
                                    val send = Intent(Intent.ACTION_SEND).apply {
                                        type = "application/pdf"
                                        putExtra(Intent.EXTRA_STREAM, uri)
                                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    }
                                    context.startActivity(Intent.createChooser(send, "Протокол PDF"))
                                }
                            }) { Text("Поделиться нотариальным PDF", color = Ink) }
                        }
                    }

                    // Shown beneath either branch whenever the view model holds a result, so right
                    // after creation the password can appear both here and in the ready panel.
                    protocolResult?.let { r ->
                        Spacer(Modifier.height(8.dp))
                        Text("Пароль: ${r.password}", color = Rust, style = GartaNiaTypography.titleMedium)
                        // The check button exists only when the result carries a verifyUrl;
                        // ACTION_VIEW hands the parsed link to whichever app handles it.
                        r.verifyUrl?.let { url ->
                            TextButton(onClick = {
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                            }) {
                                Text("Проверить на сервере", color = Ink)
                            }
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))
                // One card per shot, in the order the shots flow emits them.
                shots.forEach { shot ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(bottom = 12.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(WhiteCard)
                            .border(1.dp, Line, RoundedCornerShape(16.dp))
                    ) {
                        // Only MIME types starting with "image" get a preview; every other type
                        // shows a sand box with its Russian type label.
                        if (shot.mimeType.startsWith("image")) {
                            // Keyed on shot.id, so the bytes are read once per shot rather than on
                            // every recomposition.
                            val bytes = remember(shot.id) { viewModel.readShot(shot) }
                            // decodeByteArray returns null for data it cannot decode, in which
                            // case the card shows no picture and keeps only its caption and
                            // footer.
                            val bmp = remember(bytes) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
                            if (bmp != null) {
                                Image(
                                    bitmap = bmp.asImageBitmap(),
                                    contentDescription = shot.caption,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(180.dp),
                                    contentScale = ContentScale.Crop
                                )
                            }
                        } else {
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .height(72.dp)
                                    .background(Sand),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    RecordsRepository.typeLabelRu(shot.type),
                                    color = Rust,
                                    style = GartaNiaTypography.titleMedium
                                )
                            }
                        }
                        Text(shot.caption, Modifier.padding(12.dp), color = Ink, style = GartaNiaTypography.bodyLarge)
                        Text(
                            "${RecordsRepository.typeLabelRu(shot.type)} · отпечаток ${shot.contentHash.take(8).uppercase()} · нельзя стереть",
                            Modifier.padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
                            color = Muted,
                            style = GartaNiaTypography.bodyMedium
                        )
                    }
                }
            } else {
                // The loading placeholder stays until observeFolder emits a non-null folder.
                Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Rust)
                }
            }

            // The message is drawn under either branch, so errors stay visible even while the
            // folder is still loading.
            message?.let {
                Text(it, color = Rust, modifier = Modifier.padding(vertical = 8.dp))
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
