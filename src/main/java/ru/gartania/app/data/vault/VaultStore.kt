package ru.gartania.app.data.vault

import android.content.Context
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The encrypted vault: every file lives under the app's private files dir as vault/<relPath>,
 * encrypted with AES-256-GCM, a fresh random IV stored ahead of the ciphertext. The key is made
 * once per install and kept in the private no-backup dir. Nothing here deletes a file.
 */
class VaultStore(context: Context) {
    private val root = File(context.filesDir, "vault")
    private val keyFile = File(context.noBackupFilesDir, "vault.key")

    private val key: SecretKey by lazy {
        if (keyFile.exists()) {
            SecretKeySpec(keyFile.readBytes(), "AES")
        } else {
            KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
                .also { keyFile.parentFile?.mkdirs(); keyFile.writeBytes(it.encoded) }
        }
    }

    fun writeEncrypted(relPath: String, bytes: ByteArray) {
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        val file = File(root, relPath)
        file.parentFile?.mkdirs()
        file.writeBytes(iv + cipher.doFinal(bytes))
    }

    /** A damaged or foreign file fails the GCM tag check and throws. */
    fun readAllBytes(relPath: String): ByteArray {
        val data = File(root, relPath).readBytes()
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, data, 0, IV_SIZE))
        return cipher.doFinal(data, IV_SIZE, data.size - IV_SIZE)
    }

    fun exportPlainCopy(relPath: String, outFile: File) {
        outFile.writeBytes(readAllBytes(relPath))
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_SIZE = 12
        const val TAG_BITS = 128
    }
}
