// Stand-in for the AppLovin MAX SDK's ad view (no ad network here): a light-grey box with a small "Ad" label.
package com.applovin.mediation.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

class MaxAdView(val adUnitId: String, context: Context) : FrameLayout(context) {
    var isAutoRefreshing = true
        private set

    init {
        setBackgroundColor(Color.LTGRAY)
    }

    /** Shows the placeholder */
    fun loadAd() {
        if (childCount == 0) addView(TextView(context).apply { text = "Ad"; textSize = 10f }, LayoutParams(-2, -2, Gravity.TOP or Gravity.START))
    }

    fun startAutoRefresh() {
        isAutoRefreshing = true
    }

    fun stopAutoRefresh() {
        isAutoRefreshing = false
    }

    fun destroy() {
        removeAllViews()
        isAutoRefreshing = false
    }
}
