/*
 * Wraps another SharedPreferences. Keys are stored as MD5 hex digests, and each value is stored as
 * an encrypted string of its toString form. Reads hash the key the same way, decrypt the value,
 * and parse it back to the requested type. Writes go through the inner Editor, which wraps a
 * single delegate editor and takes effect only on apply or commit.
 */
package app.iap

import android.content.Context
import android.content.SharedPreferences

// Stores every value encrypted under the MD5 hash of its key
class SecureSharedPreferences(
    private val context: Context,
    private val delegate: SharedPreferences,
    private val secret: String,
) : SharedPreferences {

    /**
     * Computed once at construction and shared by readDecrypted and every Editor of this instance.
     */
    private val encryptionKey: String = CryptoEngine.instance.deriveKey(secret)

    override fun edit(): Editor {
        return Editor()
    }

    private fun readDecrypted(key: String): String? = try {
        // A missing key yields null without any decryption. A decryption failure is reported
        // through ErrorReporter and also yields null, so the getters fall back to their defaults.
        delegate.getString(key.md5, null)?.decrypt(encryptionKey)
    } catch (e: Exception) {
        ErrorReporter.report(context, e)
        null
    }

    override fun contains(key: String): Boolean {
        // Checks the hashed key, which matches what the Editor writes.
        return delegate.contains(key.md5)
    }

    override fun getAll(): MutableMap<String, *> {
        throw UnsupportedOperationException()
    }

    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        // This getter cannot fail on parsing, because any text other than "true", ignoring case,
        // reads as false.
        return readDecrypted(key)?.toBoolean() ?: defValue
    }

    override fun getFloat(key: String, defValue: Float): Float {
        // Parsing runs outside readDecrypted's try. A value that decrypts but does not parse, such
        // as "1.5" read with getInt, throws NumberFormatException instead of returning the
        // default.
        return readDecrypted(key)?.toFloat() ?: defValue
    }

    override fun getInt(key: String, defValue: Int): Int {
        return readDecrypted(key)?.toInt() ?: defValue
    }

    override fun getLong(key: String, defValue: Long): Long {
        return readDecrypted(key)?.toLong() ?: defValue
    }

    override fun getString(key: String, defValue: String?): String? {
        return readDecrypted(key) ?: defValue
    }

    override fun getStringSet(key: String, defValues: MutableSet<String>?): MutableSet<String>? {
        return null
    }

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        // Listeners receive the delegate's stored keys, which are the MD5 hashes, not the original
        // names.
        delegate.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        delegate.unregisterOnSharedPreferenceChangeListener(listener)
    }

    inner class Editor : SharedPreferences.Editor {
        /**
         * Each Editor has one delegate editor, and pending changes stay there until apply or
         * commit.
         */
        private val delegateEditor = delegate.edit()
        private fun writeEncrypted(key: String, value: Any) {
            // Every type is stored as text; for example, putInt(k, 5) stores the encrypted form of
            // "5", and getInt parses it back.
            delegateEditor.putString(key.md5, value.toString().encrypt(encryptionKey))
        }

        override fun clear(): Editor {
            // Clearing the delegate editor removes all of the delegate's entries on commit,
            // including entries not written through this wrapper.
            delegateEditor.clear()
            return this
        }

        override fun apply() {
            delegateEditor.apply()
        }

        override fun putBoolean(key: String, value: Boolean): Editor {
            writeEncrypted(key, value)
            return this
        }

        override fun putFloat(key: String, value: Float): Editor {
            writeEncrypted(key, value)
            return this
        }

        override fun commit(): Boolean {
            return delegateEditor.commit()
        }

        override fun putInt(key: String, value: Int): Editor {
            writeEncrypted(key, value)
            return this
        }

        override fun putLong(key: String, value: Long): Editor {
            writeEncrypted(key, value)
            return this
        }

        override fun putString(key: String, value: String?): Editor {
            if (value != null) {
                writeEncrypted(key, value)
            } else {
                // A null value removes the hashed entry instead of storing anything.
                delegateEditor.remove(key.md5)
            }
            return this
        }

        override fun putStringSet(key: String, values: MutableSet<String>?): SharedPreferences.Editor {
            return this
        }

        override fun remove(key: String): Editor {
            delegateEditor.remove(key.md5)
            return this
        }
    }
}
