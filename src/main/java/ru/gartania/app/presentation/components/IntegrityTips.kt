/*
 * Renders a fixed, stateless card of capture-integrity tips: a heading, two bulleted pieces of
 * advice on location and VPN use, and a closing caution. The caller's modifier is applied first,
 * before the card's own width, clipping, fill, border and padding.
 */
package ru.gartania.app.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ru.gartania.app.presentation.theme.GartaNiaTypography
import ru.gartania.app.presentation.theme.Ink
import ru.gartania.app.presentation.theme.Line
import ru.gartania.app.presentation.theme.Muted
import ru.gartania.app.presentation.theme.Rust
import ru.gartania.app.presentation.theme.Sand

@Composable
fun IntegrityTips(modifier: Modifier = Modifier) {
    // Clipping before the background makes the fill follow the 14.dp rounded corners. The border
    // reuses the same shape so the outline and fill line up, and padding comes last so it insets
    // only the text.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Sand)
            .border(1.dp, Line, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Целостность фиксации",
            color = Ink,
            style = GartaNiaTypography.titleMedium
        )
        // The 8.dp gap under the heading is wider than the 6.dp gaps between the tips below.
        Spacer(Modifier.height(8.dp))
        Text(
            text = "• Включите геолокацию — место и время сильнее подтверждают снимок.",
            color = Muted,
            style = GartaNiaTypography.bodyMedium
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "• Точная гео: VPN выключите. Приватность сети: VPN включите. Отметьте оба состояния в заметке, если меняли.",
            color = Muted,
            style = GartaNiaTypography.bodyMedium
        )
        Spacer(Modifier.height(6.dp))
        // The closing note has no bullet and uses Rust instead of Muted, which sets the trade-off
        // between precise location and network privacy apart from the steps above.
        Text(
            text = "Гео без VPN точнее; VPN скрывает сеть, но может сдвинуть точку.",
            color = Rust,
            style = GartaNiaTypography.bodyMedium
        )
    }
}
