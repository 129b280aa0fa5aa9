package app.config

import android.content.Context
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig

/**
 * Reads the active Firebase Remote Config values: 0 or "" when a key is unset.
 */
class RemoteConfig private constructor() {

    companion object {
        private val instance = RemoteConfig()

        fun get(context: Context): RemoteConfig = instance
    }

    fun getLong(key: String): Long = Firebase.remoteConfig.getLong(key)

    fun getString(key: String): String = Firebase.remoteConfig.getString(key)
}
