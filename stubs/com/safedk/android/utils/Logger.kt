// Stand-in for SafeDK's logger (comes with the ad SDK, not in this build): logs.
package com.safedk.android.utils

import android.util.Log

object Logger {
    @JvmStatic
    fun d(msg: String) {
        Log.d("SafeDK", msg)
    }
}
