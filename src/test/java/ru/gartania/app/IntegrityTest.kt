/*
 * Checks the integrity layer: ContentHasher's Streebog-512 digest, its Merkle root and short
 * fingerprint, and VaultStore's encrypted files. The Merkle test builds the expected roots with
 * BouncyCastle directly. It therefore fixes the exact pairing rule, instead of only comparing the
 * hasher with itself.
 */
package ru.gartania.app

import java.io.File
import org.bouncycastle.crypto.digests.GOST3411_2012_512Digest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.gartania.app.data.vault.VaultStore
import ru.gartania.app.integrity.ContentHasher

@RunWith(RobolectricTestRunner::class)
class IntegrityTest {
    private val hasher = ContentHasher()

    /**
     * Joins the hex digests, decodes each pair of characters to one byte and hashes the raw bytes
     * with BouncyCastle, returning lowercase hex. streebog(a, b) therefore hashes the 128 bytes of
     * two child digests, not their text.
     */
    private fun streebog(vararg hex: String): String {
        val bytes = hex.joinToString("").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val digest = GOST3411_2012_512Digest().apply { update(bytes, 0, bytes.size) }
        return ByteArray(64).also { digest.doFinal(it, 0) }.joinToString("") { "%02x".format(it) }
    }

    @Test
    fun streebog512MatchesThePublishedVector() {
        // GOST R 34.11-2012 (RFC 6986), example 1: the 63-byte message "0123…012".
        assertEquals(
            "1b54d01a4af5b9d5cc3d86d68d285462b19abc2475222f35c085122be4ba1ffa" +
                "00ad30f8767b3a82384c6574f024c311e2a481332b08ef7f41797891c1646f48",
            hasher.hashBytes("012345678901234567890123456789012345678901234567890123456789012".toByteArray()),
        )
    }

    @Test
    fun merkleRootPairsLevelByLevelAndDoublesAnOddNode() {
        val (a, b, c) = listOf("a", "b", "c").map { hasher.hashBytes(it.toByteArray()) }
        // An empty list gives an empty root, and a single leaf is its own root, not hashed again.
        assertEquals("", hasher.merkleRoot(emptyList()))
        assertEquals(a, hasher.merkleRoot(listOf(a)))
        assertEquals(streebog(a, b), hasher.merkleRoot(listOf(a, b)))
        // With three leaves the odd one is paired with itself: root = H(H(a‖b) ‖ H(c‖c)).
        assertEquals(streebog(streebog(a, b), streebog(c, c)), hasher.merkleRoot(listOf(a, b, c)))
        // Order counts: swapping the two leaves gives a different root.
        assertNotEquals(hasher.merkleRoot(listOf(a, b)), hasher.merkleRoot(listOf(b, a)))
        assertEquals(a.take(8).uppercase(), hasher.shortFingerprint(a))
    }

    @Test
    fun vaultKeepsFilesEncryptedReadsThemBackAndRefusesADamagedOne() {
        val plain = "секретный договор".toByteArray()
        VaultStore(app).writeEncrypted("f1/doc.txt.bin", plain)
        VaultStore(app).writeEncrypted("f1/again.txt.bin", plain)
        val stored = File(app.filesDir, "vault/f1/doc.txt.bin")
        // ISO-8859-1 maps each byte to one char, so this is a byte search for the plaintext inside
        // the stored file.
        assertFalse(String(stored.readBytes(), Charsets.ISO_8859_1).contains(String(plain, Charsets.ISO_8859_1)))
        // Equal plaintexts written to two paths must still give different stored bytes.
        assertFalse(stored.readBytes().contentEquals(File(app.filesDir, "vault/f1/again.txt.bin").readBytes()))

        // A fresh VaultStore must still read the files, so the key outlives the instance that
        // wrote them.
        val reopened = VaultStore(app)
        assertArrayEquals(plain, reopened.readAllBytes("f1/doc.txt.bin"))
        val export = File(app.cacheDir, "plain.txt")
        reopened.exportPlainCopy("f1/again.txt.bin", export)
        assertArrayEquals(plain, export.readBytes())

        // Changing only the last stored byte must make reading fail instead of returning altered
        // bytes.
        stored.writeBytes(stored.readBytes().also { it[it.size - 1] = (it.last() + 1).toByte() })
        assertTrue(runCatching { reopened.readAllBytes("f1/doc.txt.bin") }.isFailure)
    }
}
