package ru.gartania.app.presentation.screens

/** Страница онбординга. */
internal data class OnboardPage(
    val kicker: String,
    val title: String,
    val body: String,
)
