/*
 * Draws Home's list entries. FolderItem turns one FolderEntity into a tappable card, and
 * EmptyFolders gives the message shown when no card is listed. FolderItem hands only the folder's
 * id to onOpenFolder. Title, badges, subtitle, date and fingerprint all come straight from the
 * entity's fields.
 */
package ru.gartania.app.presentation.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ru.gartania.app.data.RecordsRepository
import ru.gartania.app.data.db.FolderEntity
import ru.gartania.app.presentation.theme.GartaNiaTypography
import ru.gartania.app.presentation.theme.Ink
import ru.gartania.app.presentation.theme.Line
import ru.gartania.app.presentation.theme.Muted
import ru.gartania.app.presentation.theme.Rust
import ru.gartania.app.presentation.theme.Soft
import ru.gartania.app.presentation.theme.WhiteCard

/** One record on Home; a tap opens its card. */
@Composable
fun FolderItem(folder: FolderEntity, onOpenFolder: (String) -> Unit) {
    // The modifier order matters here. The clip and border follow the same 16 dp shape, and
    // clickable comes before padding, so the ripple and the tap area cover the whole card
    // including its padding.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(WhiteCard)
            .border(1.dp, Line, RoundedCornerShape(16.dp))
            .clickable { onOpenFolder(folder.id) }
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title the leftover width, so the lock icon and the protocol
            // badge stay at the right edge.
            Text(folder.title, Modifier.weight(1f), color = Ink, style = GartaNiaTypography.titleMedium)
            // The two flags are independent, so a card can show the lock, the Протокол label, both
            // or neither.
            if (folder.locked) Icon(Icons.Default.Lock, "Только вы", tint = Soft)
            if (folder.hasProtocol) Text("Протокол", color = Rust, style = GartaNiaTypography.labelMedium)
        }
        Text(folder.subtitle, color = Muted, style = GartaNiaTypography.bodyMedium)
        // The capture time is formatted by RecordsRepository.formatDate, and the folder's
        // fingerprint follows after "корень".
        Text(
            "${RecordsRepository.formatDate(folder.capturedAtMillis)} · корень ${folder.fingerprint}",
            color = Soft,
            style = GartaNiaTypography.labelSmall,
        )
    }
}

/** Shown when nothing passes Home's filters: an empty vault, or a search with no match. */
@Composable
fun EmptyFolders(folders: List<FolderEntity>) {
    // The text depends only on whether this list is empty. An empty list gives the first-record
    // prompt, and any other list gives the no-match text. So the list passed here has to be the
    // one from before filtering for the second message to appear.
    Text(
        if (folders.isEmpty()) "Пока пусто. Нажмите «Зафиксировать», чтобы сохранить первую запись."
        else "Ничего не нашлось. Измените поиск или фильтр.",
        Modifier.padding(vertical = 12.dp),
        color = Muted,
        style = GartaNiaTypography.bodyLarge,
    )
}
