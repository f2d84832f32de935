/*
 * Holds a password with a nullable PDF URL, verify URL, root hash and PDF bytes.
 */
package ru.gartania.app.data

data class ProtocolResult(
    val password: String,
    val pdfUrl: String?,
    val verifyUrl: String?,
    val rootHash: String?,
    val pdfBytes: ByteArray?
)
