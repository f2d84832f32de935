@file:JvmName("RecordsRepositoryKt")

package ru.gartania.app.data

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

fun mimeToShotType(mimeType: String): String = when {
    mimeType.startsWith("image/") -> "photo"
    mimeType.startsWith("video/") -> "video"
    else -> "document"
}

/**
 * Substring checks, first match wins: "video/quicktime" gives mov; unmatched types give bin.
 */
fun extensionForMime(mimeType: String): String = when {
    mimeType.contains("mp4") -> "mp4"
    mimeType.contains("webm") -> "webm"
    mimeType.contains("quicktime") || mimeType.contains("mov") -> "mov"
    mimeType.contains("pdf") -> "pdf"
    mimeType.contains("png") -> "png"
    mimeType.contains("jpeg") || mimeType.contains("jpg") -> "jpg"
    mimeType.contains("webp") -> "webp"
    mimeType.contains("text") -> "txt"
    // Legacy msword also maps to docx.
    mimeType.contains("wordprocessingml") || mimeType.contains("msword") -> "docx"
    mimeType.contains("spreadsheetml") || mimeType.contains("ms-excel") -> "xlsx"
    else -> "bin"
}

fun Bitmap.toJpegBytes(quality: Int = 90): ByteArray {
    val stream = ByteArrayOutputStream()
    // Quality runs 0 to 100; the JPEG goes to the in-memory stream.
    compress(Bitmap.CompressFormat.JPEG, quality, stream)
    return stream.toByteArray()
}
