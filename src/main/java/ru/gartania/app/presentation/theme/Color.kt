/*
 * Defines the app palette as fully opaque ARGB colors, which the theme's color scheme maps onto
 * Material roles.
 */
package ru.gartania.app.presentation.theme

import androidx.compose.ui.graphics.Color

val Cream = Color(0xFFF6F1EA)
val Paper = Color(0xFFFBF7F1)
val Ink = Color(0xFF1C1917)
val Muted = Color(0xFF5C5148)
val Soft = Color(0xFF7A6E64)
val Line = Color(0xFFE6D9C8)
val Rust = Color(0xFF9A3412)
val Sand = Color(0xFFEFE4D4)
val Gold = Color(0xFFC4A574)
val Peach = Color(0xFFE7B48A)
val Brown = Color(0xFF2B211B)
val BrownSoft = Color(0xFF332820)
/**
 * Pure white, used by the scheme as the surface color for cards.
 */
val WhiteCard = Color(0xFFFFFFFF)
