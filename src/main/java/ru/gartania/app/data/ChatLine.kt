/*
 * Holds one chat message: its sender label and its text.
 */
package ru.gartania.app.data

data class ChatLine(val who: String, val text: String)
