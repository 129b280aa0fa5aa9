/*
 * Encrypts and decrypts strings with AES in GCM mode, passing keys around as hex text. deriveKey
 * turns any secret into 64 hex characters, which cipher parses back into 32 key bytes. encrypt
 * prepends a fresh random 12-byte IV that decrypt splits off again.
 */
package app.iap

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** AES-256/GCM; values are Base64(12-byte IV + ciphertext) */
class CryptoEngine {

    /** Hex of the SHA-256 of the secret */
    fun deriveKey(secret: String): String =
        MessageDigest.getInstance("SHA-256").digest(secret.toByteArray()).joinToString("") { "%02x".format(it) }

    fun encrypt(text: String, symKeyHex: String): String {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val data = cipher(Cipher.ENCRYPT_MODE, symKeyHex, iv).doFinal(text.toByteArray())
        return Base64.encodeToString(iv + data, Base64.NO_WRAP)
    }

    /** Throws on a wrong key or garbage */
    fun decrypt(text: String, symKeyHex: String): String {
        val b = Base64.decode(text, Base64.NO_WRAP)
        // The first 12 bytes are the IV, and the rest is the ciphertext followed by the 16-byte
        // tag, which doFinal checks.
        return String(cipher(Cipher.DECRYPT_MODE, symKeyHex, b.copyOf(12)).doFinal(b, 12, b.size - 12), Charsets.UTF_8)
    }

    private fun cipher(mode: Int, keyHex: String, iv: ByteArray) = Cipher.getInstance("AES/GCM/NoPadding").apply {
        // Two hex digits per byte, e.g. "0a" becomes 10; an odd length or non-hex text throws.
        val key = keyHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
    }

    companion object {
        val instance = CryptoEngine()
    }
}
