/*
 * Draws a tile for choosing a situation. sceneSpec copies a SceneType's number, title and hint
 * into a SceneSpec, and PickTile draws that spec. The tile keeps no selection of its own: the
 * selected flag alone switches the fill and border, so the caller's onClick has to change the flag
 * it passes.
 */
package ru.gartania.app.presentation.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ru.gartania.app.data.SceneType
import ru.gartania.app.presentation.theme.GartaNiaTypography
import ru.gartania.app.presentation.theme.Ink
import ru.gartania.app.presentation.theme.Line
import ru.gartania.app.presentation.theme.Muted
import ru.gartania.app.presentation.theme.Rust
import ru.gartania.app.presentation.theme.Sand
import ru.gartania.app.presentation.theme.WhiteCard

/** What a situation's tile shows. */
data class SceneSpec(val number: String, val title: String, val hint: String)

/**
 * Only the three display fields are copied, so PickTile depends on SceneSpec rather than on
 * SceneType.
 */
fun sceneSpec(scene: SceneType) = SceneSpec(scene.number, scene.title, scene.hint)

/**
 * Selected gives a sand fill with a rust border. Not selected gives the white card with the
 * line-coloured border.
 */
@Composable
fun PickTile(spec: SceneSpec, selected: Boolean, onClick: () -> Unit) {
    /**
     * clickable comes before the 16 dp padding, so the whole tile, padding included, answers a
     * tap.
     */
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) Sand else WhiteCard)
            .border(1.dp, if (selected) Rust else Line, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The number sits large on the left, and the title and hint are stacked in a column beside
        // it, 14 dp away.
        Text(spec.number, color = Rust, style = GartaNiaTypography.titleLarge)
        Column {
            Text(spec.title, color = Ink, style = GartaNiaTypography.titleMedium)
            Text(spec.hint, color = Muted, style = GartaNiaTypography.bodyMedium)
        }
    }
}
