package ru.gartania.app.presentation.screens

/** Кадр, снятый в текущей сессии. */
data class DraftShot(
    val bytes: ByteArray,
    val caption: String,
    val type: String = "photo",
    val mimeType: String = "image/jpeg",
)
