// Stand-in for Firebase Analytics (not served here): user properties kept in a map, events logged to Logcat.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics {
    val userProperties = HashMap<String, String?>()

    fun setUserProperty(name: String, value: String?) {
        userProperties[name] = value
    }

    fun logEvent(name: String, bundle: Bundle?) {
        Log.d("FirebaseAnalytics", "Event $name $bundle")
    }
}
