/*
 * Lets the user pick videos or any files through the system content picker, loads each pick into a
 * MediaDraft, and shows the current attachments with a remove button on each. The caller owns the
 * SnapshotStateList, and this section changes it in two ways: picker results append through
 * addUris, and the row buttons remove items. Because the list is snapshot state, each change
 * recomposes the attachment list.
 */
package ru.gartania.app.presentation.components

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.gartania.app.data.MediaDraft
import ru.gartania.app.data.RecordsRepository
import ru.gartania.app.data.mimeToShotType
import ru.gartania.app.presentation.theme.GartaNiaTypography
import ru.gartania.app.presentation.theme.Ink
import ru.gartania.app.presentation.theme.Muted
import ru.gartania.app.presentation.theme.Sand

@Composable
fun ExtraAttachmentsSection(
    attachments: SnapshotStateList<MediaDraft>,
    modifier: Modifier = Modifier,
    lead: String = "Можно приложить видео и любые файлы — PDF, фото, документы.",
) {
    val context = LocalContext.current
    // This scope is tied to the composition, so pending reads are cancelled if the section leaves
    // it.
    val scope = rememberCoroutineScope()
    // Reads each picked item fully into memory, off the main thread, and appends it as a new
    // attachment on the main thread, named so that this holds under any effect dispatcher (UI
    // tests run effects unconfined).
    fun addUris(uris: List<Uri>) = scope.launch(Dispatchers.Main) {
        uris.forEach { uri ->
            val stream = context.contentResolver.openInputStream(uri) ?: return@forEach
            val bytes = withContext(Dispatchers.IO) { stream.use { it.readBytes() } }
            // If the resolver reports no type, the generic binary MIME is used, and mimeToShotType
            // maps that instead.
            val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
            val shotType = mimeToShotType(mime)
            // The caption number is the item's 1-based position at the time it is added. With two
            // attachments already present, a three-file pick is numbered 3, 4 and 5, because each
            // add grows the list before the next file is read.
            attachments.add(
                MediaDraft(
                    bytes = bytes,
                    caption = RecordsRepository.labelForType(shotType, attachments.size + 1),
                    type = shotType,
                    mimeType = mime,
                ),
            )
        }
    }

    // Both launchers use the same contract and differ only in the MIME filter passed to launch. A
    // cancelled pick delivers an empty list, so addUris adds nothing.
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        addUris(uris)
    }
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        addUris(uris)
    }
    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = lead,
            color = Muted,
            style = GartaNiaTypography.bodyMedium,
        )
        Spacer(modifier = Modifier.height(4.dp))
        Row {
            TextButton(onClick = { videoPicker.launch("video/*") }) {
                Text("Видео")
            }
            TextButton(onClick = { filePicker.launch("*/*") }) {
                Text("Документ / файл")
            }
        }
        // The count header and the rows appear only when at least one attachment exists.
        if (attachments.isNotEmpty()) {
            Text(
                text = "Вложения: ${attachments.size}",
                color = Ink,
                style = GartaNiaTypography.titleMedium,
            )
            Spacer(modifier = Modifier.height(6.dp))
            attachments.forEachIndexed { index, item ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 6.dp)
                        .background(Sand, RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(item.caption, color = Ink, style = GartaNiaTypography.bodyLarge)
                        // The subtitle shows the Russian type label followed by the raw MIME type.
                        Text(
                            "${RecordsRepository.typeLabelRu(item.type)} · ${item.mimeType}",
                            color = Muted,
                            style = GartaNiaTypography.labelSmall,
                        )
                    }
                    // The index comes from forEachIndexed in the current composition. After a
                    // removal the later items shift down and recompose with new indices, but their
                    // captions keep the numbers they were given.
                    TextButton(onClick = { attachments.removeAt(index) }) {
                        Text("Убрать")
                    }
                }
            }
        }
    }
}
