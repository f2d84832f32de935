package ru.gartania.app.presentation.theme

import androidx.compose.material3.Typography

/** The type scale that Theme.kt hands MaterialTheme and the screens read directly. */
val GartaNiaTypography = Typography()
