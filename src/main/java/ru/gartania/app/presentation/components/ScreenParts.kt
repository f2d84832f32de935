/*
 * Shared Compose pieces that the screens build on: the screen background, the brand mark, a step
 * label, two button styles, a header row, the deal grid and a stamp chip. Each one takes its
 * colours from the theme's named colours and its text styles from GartaNiaTypography, so the
 * screens look the same. None of them holds state. Clicks and header actions are passed up to the
 * screen through lambda parameters.
 */
package ru.gartania.app.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.gartania.app.presentation.theme.Brown
import ru.gartania.app.presentation.theme.Cream
import ru.gartania.app.presentation.theme.GartaNiaTypography
import ru.gartania.app.presentation.theme.Ink
import ru.gartania.app.presentation.theme.Line
import ru.gartania.app.presentation.theme.Muted
import ru.gartania.app.presentation.theme.Paper
import ru.gartania.app.presentation.theme.Rust
import ru.gartania.app.presentation.theme.Sand
import ru.gartania.app.presentation.theme.Soft
import ru.gartania.app.presentation.theme.WhiteCard

/** Every screen's background, over the theme's own light colours. */
val ScreenGradient = Brush.verticalGradient(listOf(Paper, Cream))

/** The app's name, on one line or stacked over two. */
@Composable
fun BrandMark(stacked: Boolean = false) {
    // The stacked form puts a newline between the two words, so one Text draws two lines with no
    // extra layout.
    Text(
        if (stacked) "Было\nТак" else "БылоТак",
        color = Rust,
        style = GartaNiaTypography.titleLarge,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * A rust-coloured caption in the medium label style, for marking a step on a screen.
 */
@Composable
fun StepLabel(text: String) {
    Text(text, color = Rust, style = GartaNiaTypography.labelMedium)
}

/** The main call to action. */
@Composable
fun AccentButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The 52 dp height is chained after the caller's modifier, so the caller supplies width and
    // placement.
    Button(
        onClick = onClick,
        modifier = modifier.height(52.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Rust, contentColor = WhiteCard),
    ) { Text(text, style = GartaNiaTypography.labelLarge) }
}

/** The full-width save or confirm button; off, it turns to the line colour with soft text. */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    // Unlike AccentButton, this one takes no modifier and always fills the width. When enabled is
    // false, Material switches it to the disabled pair of colours.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Brown,
            contentColor = Cream,
            disabledContainerColor = Line,
            disabledContentColor = Soft,
        ),
    ) { Text(text, style = GartaNiaTypography.labelLarge) }
}

/** A back button, the title, and the screen's own actions at the end of the row. */
@Composable
fun ScreenHeader(title: String, onBack: () -> Unit, actions: @Composable () -> Unit = {}) {
    // The 4 dp padding keeps the back icon and the actions slightly inside the screen edge.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // "Назад" is the content description that accessibility services read for this icon.
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = Ink) }
        // weight(1f) gives the title the width left between the back button and the actions. A
        // long title is then cut to one line with an ellipsis instead of pushing the actions off
        // the row.
        Text(
            title,
            Modifier.weight(1f),
            color = Ink,
            style = GartaNiaTypography.titleLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Drawn after the weighted title, so whatever the screen passes sits at the right end.
        actions()
    }
}

/** The spoken deal on the card: Что / Когда / Цена. */
@Composable
fun DealGrid(what: String, whenText: String, price: String) {
    // Each column gets weight(1f), so the three cells share the row equally with 8 dp gaps.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The order is fixed as Что, Когда, Цена, and each label is paired with its own value.
        listOf("Что" to what, "Когда" to whenText, "Цена" to price).forEach { (label, value) ->
            Column(
                Modifier.weight(1f).background(WhiteCard, RoundedCornerShape(12.dp)).padding(10.dp),
            ) {
                Text(label, color = Muted, style = GartaNiaTypography.labelSmall)
                // A blank value, whether empty or only spaces, shows a dash, so an unset term
                // still shows something.
                Text(value.ifBlank { "—" }, color = Ink, style = GartaNiaTypography.bodyLarge)
            }
        }
    }
}

/** The chip with the phone-time stamp. */
@Composable
fun StampChip(text: String) {
    // RoundedCornerShape(50) means 50 percent corners, which gives rounded pill ends. The
    // background comes before the padding, so the sand fill also covers the padded area.
    Text(
        text,
        Modifier.background(Sand, RoundedCornerShape(50)).padding(horizontal = 12.dp, vertical = 6.dp),
        color = Rust,
        style = GartaNiaTypography.labelMedium,
    )
}
