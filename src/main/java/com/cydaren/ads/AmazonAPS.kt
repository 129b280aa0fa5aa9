package com.cydaren.ads

import android.content.Context
import android.util.Log

// Wrapper of an ad-bidding SDK that is not part of this build: it only keeps the app id and slot and logs.
object AmazonAPS {
    var appId = ""
        private set
    var slotId = ""
        private set

    fun initialize(context: Context, appId: String) {
        this.appId = appId
        Log.d("AmazonAPS", "initialize $appId")
    }

    fun setAdSlotId(slot: String) {
        slotId = slot
        Log.d("AmazonAPS", "slot $slot")
    }
}
