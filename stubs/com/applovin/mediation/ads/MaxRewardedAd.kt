// Stand-in for the AppLovin MAX SDK's rewarded ad (no ad network here): loads after 500 ms, and when shown grants
// the reward that stubs/applovin.properties gives its unit (reward.<unitId>=<amount> <label>).
package com.applovin.mediation.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import java.util.Properties

class MaxRewardedAd private constructor(val adUnitId: String) {
    private var listener: MaxRewardedAdListener? = null
    private val ad = object : MaxAd {
        override val adUnitId = this@MaxRewardedAd.adUnitId
    }
    var isReady = false
        private set

    fun setListener(l: MaxRewardedAdListener) {
        listener = l
    }

    fun loadAd() {
        Handler(Looper.getMainLooper()).postDelayed({
            isReady = true
            listener?.onAdLoaded(ad)
        }, 500)
    }

    fun showAd() {
        if (!isReady) return
        isReady = false
        val parts = (settings.getProperty("reward.$adUnitId") ?: "").trim().split(" ", limit = 2)
        val reward = object : MaxReward {
            override val amount = parts[0].toIntOrNull() ?: 0
            override val label = parts.getOrElse(1) { "" }
        }
        // Displayed, rewarded and hidden all come at once inside showAd, whereas the SDK reports
        // them as the user watches.
        listener?.run {
            onAdDisplayed(ad)
            onUserRewarded(ad, reward)
            onAdHidden(ad)
        }
    }

    companion object {
        private val settings = Properties().apply {
            MaxRewardedAd::class.java.getResourceAsStream("/applovin.properties")?.use { load(it) }
        }

        fun getInstance(adUnitId: String, activity: Activity) = MaxRewardedAd(adUnitId)
    }
}
