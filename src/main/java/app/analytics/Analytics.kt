/*
 * Forwards named events, with an optional parameter bundle, to Firebase Analytics through one
 * shared instance; get ignores its context and always returns that same instance.
 */
package app.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

/**
 * The app's event log over Firebase Analytics.
 */
class Analytics private constructor() {

    companion object {
        private val instance = Analytics()

        fun get(context: Context): Analytics = instance
    }

    fun logEvent(name: String, bundle: Bundle?) = Firebase.analytics.logEvent(name, bundle)
}
