package ru.gartania.app.integrity

import org.bouncycastle.crypto.digests.GOST3411_2012_512Digest

/**
 * GOST R 34.11-2012 (Streebog-512) of each file, and the Merkle root over those hashes, all as
 * lower-case hex.
 */
class ContentHasher {
    fun hashBytes(bytes: ByteArray): String = toHex(digest(bytes))

    /**
     * Level by level, each pair of digests is hashed together; an odd last node is paired with
     * itself. One leaf is its own root, and no leaves give "".
     */
    fun merkleRoot(leaves: List<String>): String {
        if (leaves.isEmpty()) return ""
        var level = leaves.map { hex -> ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() } }
        while (level.size > 1) {
            level = level.chunked(2) { pair -> digest(pair.first() + pair.last()) }
        }
        return toHex(level.single())
    }

    /** The short form shown on the card and in the passport: the first 8 hex digits, upper-cased. */
    fun shortFingerprint(hex: String): String = hex.take(8).uppercase()

    private fun digest(bytes: ByteArray): ByteArray {
        val digest = GOST3411_2012_512Digest()
        digest.update(bytes, 0, bytes.size)
        return ByteArray(digest.digestSize).also { digest.doFinal(it, 0) }
    }

    private fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
