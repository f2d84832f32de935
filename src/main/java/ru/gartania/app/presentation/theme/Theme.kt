/*
 * Wraps content in a Material 3 theme built from the palette and the app typography, so
 * composables below read these colors through MaterialTheme.colorScheme.
 */
package ru.gartania.app.presentation.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only a light scheme exists, and any role not set here keeps the Material light default.
 */
private val scheme = lightColorScheme(
    primary = Rust,
    onPrimary = Color.White,
    secondary = Brown,
    onSecondary = Cream,
    background = Paper,
    onBackground = Ink,
    surface = WhiteCard,
    onSurface = Ink,
    surfaceVariant = Sand,
    onSurfaceVariant = Muted,
    outline = Line,
)

@Composable
fun GartaNiaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = scheme,
        typography = GartaNiaTypography,
        content = content,
    )
}
