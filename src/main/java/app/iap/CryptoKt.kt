/*
 * String helpers: encryption and decryption delegate to the shared CryptoEngine instance with a
 * hex key, and md5 yields a fixed-width hex digest.
 */
package app.iap

import java.math.BigInteger
import java.security.MessageDigest

fun String.encrypt(symKeyHex: String): String = CryptoEngine.instance.encrypt(this, symKeyHex)

fun String.decrypt(symKeyHex: String): String = CryptoEngine.instance.decrypt(this, symKeyHex)

val String.md5: String get() {
    val messageDigest = MessageDigest.getInstance("MD5").digest(this.toByteArray())
    // The positive BigInteger drops leading zero digits, so a digest starting 0x0a gives 31
    // characters, which padStart restores to 32.
    return BigInteger(1, messageDigest).toString(16).padStart(32, '0')
}
