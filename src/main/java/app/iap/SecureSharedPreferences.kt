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
     * Derived once per instance, and every read and write of this instance uses this key.
     */
    private val encryptionKey: String = CryptoEngine.instance.deriveKey(secret)

    override fun edit(): Editor {
        return Editor()
    }

    private fun readDecrypted(s: String): String? = try {
        // Any decryption failure is reported and treated as a missing value, so the getters return
        // their default.
        delegate.getString(s.md5, null)?.decrypt(encryptionKey)
    } catch (e: Exception) {
        ErrorReporter.report(context, e)
        null
    }

    override fun contains(s: String): Boolean {
        // Checks the hashed name, matching how the editor stores keys.
        return delegate.contains(s.md5)
    }

    override fun getAll(): MutableMap<String, *> {
        throw UnsupportedOperationException()
    }

    override fun getBoolean(key: String, z: Boolean): Boolean {
        val readDecrypted = readDecrypted(key)
        // toBoolean is true only for "true", ignoring case. Any other decrypted text gives false,
        // not the default.
        return readDecrypted?.toBoolean() ?: z
    }

    override fun getFloat(key: String, v: Float): Float {
        val readDecrypted = readDecrypted(key)
        return readDecrypted?.toFloat() ?: v
    }

    override fun getInt(key: String, i: Int): Int {
        val readDecrypted = readDecrypted(key)
        // A value that decrypts but is not a valid number throws NumberFormatException here, since
        // only decryption is guarded. getFloat and getLong behave the same way.
        return readDecrypted?.toInt() ?: i
    }

    override fun getLong(key: String, l: Long): Long {
        val readDecrypted = readDecrypted(key)
        return readDecrypted?.toLong() ?: l
    }

    override fun getString(key: String, str: String?): String? {
        val decrypted = readDecrypted(key)
        return decrypted ?: str
    }

    override fun getStringSet(s: String, set: MutableSet<String>?): MutableSet<String>? {
        return null
    }

    override fun registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener: SharedPreferences.OnSharedPreferenceChangeListener) {
        // Listeners receive the hashed stored names, not the plain keys given to this class.
        delegate.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)
    }

    override fun unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener: SharedPreferences.OnSharedPreferenceChangeListener) {
        delegate.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)
    }

    inner class Editor : SharedPreferences.Editor {
        /**
         * One delegate editor per Editor, and writes stay pending until commit or apply.
         */
        private val delegateEditor = delegate.edit()
        private fun writeEncrypted(s: String, z: Any) {
            // Every value is stored as its encrypted toString text. For example, putInt("n", 5)
            // stores the encryption of "5" under the md5 of "n".
            delegateEditor.putString(s.md5, z.toString().encrypt(this@SecureSharedPreferences.encryptionKey))
        }

        override fun clear(): Editor {
            // Clears the whole underlying preferences, including entries not written through this
            // wrapper.
            delegateEditor.clear()
            return this
        }

        override fun apply() {
            delegateEditor.apply()
        }

        override fun putBoolean(key: String, z: Boolean): Editor {
            this.writeEncrypted(key, z)
            return this
        }

        override fun putFloat(key: String, f: Float): Editor {
            this.writeEncrypted(key, f)
            return this
        }

        override fun commit(): Boolean {
            return delegateEditor.commit()
        }

        override fun putInt(key: String, i: Int): Editor {
            this.writeEncrypted(key, i)
            return this
        }

        override fun putLong(key: String, j: Long): Editor {
            this.writeEncrypted(key, j)
            return this
        }

        override fun putString(key: String, str2: String?): Editor {
            // Null removes the entry, as the SharedPreferences contract requires.
            if (str2 != null) {
                this.writeEncrypted(key, str2)
            } else {
                delegateEditor.remove(key.md5)
            }
            return this
        }

        override fun putStringSet(key: String, set: MutableSet<String>?): SharedPreferences.Editor {
            return this
        }

        override fun remove(key: String): Editor {
            delegateEditor.remove(key.md5)
            return this
        }
    }
}
