// Stand-in for Firebase Remote Config (not served here): fetchAndActivate loads the values from
// remote_config.properties on the class path (stubs/remote_config.properties).
package com.google.firebase.remoteconfig

import java.util.Properties

class FirebaseRemoteConfig {
    var settings: FirebaseRemoteConfigSettings? = null
        private set

    // Empty until fetchAndActivate
    @Volatile
    private var values = Properties()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings) {
        this.settings = settings
    }

    fun fetchAndActivate() {
        values = Properties().apply {
            FirebaseRemoteConfig::class.java.getResourceAsStream("/remote_config.properties")?.use { load(it) }
        }
    }

    fun getString(key: String): String = values.getProperty(key) ?: ""

    fun getLong(key: String): Long = values.getProperty(key)?.trim()?.toLongOrNull() ?: 0
}
