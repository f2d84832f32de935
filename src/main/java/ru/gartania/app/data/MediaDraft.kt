/*
 * Holds raw media bytes with their caption, type and MIME type.
 */
package ru.gartania.app.data

data class MediaDraft(
    val bytes: ByteArray,
    val caption: String,
    val type: String,
    val mimeType: String
)
