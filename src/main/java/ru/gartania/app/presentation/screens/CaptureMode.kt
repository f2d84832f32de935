package ru.gartania.app.presentation.screens

/** Режим камеры. */
enum class CaptureMode { Photo, Video, Document }
