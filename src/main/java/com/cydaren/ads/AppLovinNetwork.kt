/*
 * Implements the AdNetwork contract on AppLovin MAX. Banner-style MaxAdViews and rewarded ads are
 * created here and stored by name in the base class's adUnits map, which every later show,
 * refresh, pause, resume or destroy call looks up. Both kinds share that map, so lookups filter by
 * type with safe casts. initialize reports completion through onInitialized, and ads are meant to
 * be created after that.
 */
package com.cydaren.ads

import android.app.Activity
import android.util.Log
import android.view.ViewGroup
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration

/** Banner height in dp (phone size) */
internal fun AdNetwork.calculateBannerHeight(): Int = 50

/**
 * AppLovin MAX mediation
 */
object AppLovinNetwork : AdNetwork() {

    override val TEST_UNIT_REWARDED_VIDEO = "test-rewarded"
    override val TEST_UNIT_BANNER = "test-banner"
    override val TEST_UNIT_MEDIUM_REC = "test-mrec"
    override val xmlTag = "applovin"

    /**
     * Null when the name is unknown or belongs to a rewarded ad.
     */
    private fun adView(name: String) = adUnits[name]?.adObject as? MaxAdView

    /**
     * Computed on each access, so it reflects the map at that moment.
     */
    private val adViews get() = adUnits.values.mapNotNull { it.adObject as? MaxAdView }

    override fun initialize(context: Activity, appId: String, testMode: Boolean, onInitialized: () -> Unit) {
        this.testMode = testMode
        val config = AppLovinSdkInitializationConfiguration.builder(appId, context).build()
        AppLovinSdk.getInstance(context).initialize(config) {
            Log.d(TAG, "AppLovin initialized")
            // Set only from the SDK's callback, not when initialize returns.
            initialized = true
            onInitialized()
        }
    }

    override fun createInterstitial(context: Activity, adName: String, adUnitId: String): Any? = null

    override fun createAdView(activity: Activity, adName: String, adUnitId: String, container: ViewGroup?, height: Int, width: Int,
                              isTest: Boolean, keywords: String, onLoaded: ((AdNetwork) -> Unit)?): MaxAdView {
        val dp = activity.resources.displayMetrics.density
        val view = MaxAdView(adUnitId, activity)
        // Width and height in dp become pixels; 0 or less means full width, or the default 50 dp
        // height, e.g. height 0 at density 2 gives 100 px.
        view.layoutParams = ViewGroup.LayoutParams(
            if (width > 0) (width * dp).toInt() else ViewGroup.LayoutParams.MATCH_PARENT,
            ((if (height > 0) height else calculateBannerHeight()) * dp).toInt())
        // With a null container the caller must place the returned view itself.
        container?.addView(view)
        adUnits[adName] = AdUnit(adUnitId, adName, view, container)
        view.loadAd()
        // Marked loaded, and onLoaded called, as soon as the load is requested, before any ad
        // arrives.
        adUnits[adName]?.loaded = true
        onLoaded?.invoke(this)
        return view
    }

    override fun initRewardedAd(context: Activity, adUnitName: String, adUnitId: String, onReward: (amount: Int, type: String) -> Unit) {
        val rewardedAd = MaxRewardedAd.getInstance(adUnitId, context)
        rewardedAd.setListener(object : MaxRewardedAdListener {
            override fun onAdLoaded(ad: MaxAd) {
                Log.d(TAG, "Rewarded loaded")
            }
            override fun onAdDisplayed(ad: MaxAd) {
                Log.d(TAG, "Rewarded displayed")
            }
            override fun onUserRewarded(ad: MaxAd, reward: MaxReward) = onReward(reward.amount, reward.label)
            // Load the next one
            override fun onAdHidden(ad: MaxAd) = rewardedAd.loadAd()
        })
        adUnits[adUnitName] = AdUnit(adUnitId, adUnitName, rewardedAd)
        rewardedAd.loadAd()
    }

    override fun showRewardedAd(adName: String): Boolean {
        val ad = adUnits[adName]?.adObject as? MaxRewardedAd
        // False when no rewarded ad has that name or none has loaded yet, so the caller can react.
        if (ad == null || !ad.isReady) return false
        ad.showAd()
        return true
    }

    override fun refreshBannerAd(context: Activity, bannerName: String) {
        adView(bannerName)?.loadAd()
    }

    override fun pauseAd(adName: String) {
        adView(adName)?.stopAutoRefresh()
    }

    override fun resumeAd(adName: String) {
        adView(adName)?.startAutoRefresh()
    }

    override fun pauseAdView(activity: Activity) = adViews.forEach { it.stopAutoRefresh() }

    override fun resumeAdView(activity: Activity) = adViews.forEach { it.startAutoRefresh() }

    override fun destroyAdView() {
        // Destroys each view, then detaches it so its container no longer holds it.
        adViews.forEach { it.destroy(); (it.parent as? ViewGroup)?.removeView(it) }
        // Only banner units leave the map; rewarded ads stay registered.
        adUnits.values.removeAll { it.adObject is MaxAdView }
    }

    override fun showMediationDebugger(activity: Activity) = AppLovinSdk.getInstance(activity).showMediationDebugger()

    fun showConsentFlow(activity: Activity) {
        // Shows the consent form again for a user who already went through it; an error is only
        // logged.
        AppLovinSdk.getInstance(activity).cmpService.showCmpForExistingUser(activity) { error ->
            Log.d(TAG, "Consent flow done, error = $error")
        }
    }
}
