package com.cydaren.ads

import android.content.Context
import android.util.Log

// Wrapper of an ad-bidding SDK that is not part of this build: it only logs the app id and slot.
object AmazonAPS {
    fun initialize(context: Context, appId: String) {
        Log.d("AmazonAPS", "initialize $appId")
    }

    fun setAdSlotId(slot: String) {
        Log.d("AmazonAPS", "slot $slot")
    }
}
