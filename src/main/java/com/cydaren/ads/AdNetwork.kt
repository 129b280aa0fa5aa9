/*
 * Base class for an ad mediation layer. It loads an ad configuration, starts Amazon APS and the
 * concrete network, then places banner, medium rectangle and rewarded ads into layouts the caller
 * supplies, through abstract creation hooks. The init*Ad calls look up units in adsConfig, so they
 * do nothing until initialize has loaded a config. Rewarded grants are kept in secure preferences
 * under keys built from the ad name, and checkVideoRewardedStatus reads them back. enableAds and
 * disableAds switch the isDisabled flag and the visibility of every view held in adUnits.
 */
package com.cydaren.ads

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.preference.PreferenceManager
import app.iap.SecureSharedPreferences
import app.iap.appInfo
import com.applovin.mediation.ads.MaxAdView
import java.util.Calendar
import java.util.Locale

/**
 * Advertisement network/mediation
 */
abstract class AdNetwork {

    /**
     * One ad placement. adObject and container hold whatever the network created for it, and
     * loaded and frequency are left to callers.
     */
    data class AdUnit(var id: String, var name: String, var adObject: Any? = null, var container: ViewGroup? = null, var loaded: Boolean = false, var frequency: String = "") {
        /**
         * Case-insensitive match, so a name such as "BannerTest" counts as a test unit.
         */
        fun isTest(): Boolean {
            return name.lowercase(Locale.getDefault()).contains("test")
        }
    }
    open val TAG = "AdNetwork"
    private var adsConfig: AdsConfig? = null
    var testMode = false

    /**
     * Read-only view of initialized, which subclasses set once their network is ready.
     */
    val isInitialized get(): Boolean = initialized
    protected var initialized = false
    var isDisabled = false
    // Test units are never used; the stored value is ignored
    var useTestUnit = false
        get() = false

    /**
     * Insertion-ordered, so enable/disable and adUnitFromId walk units in the order they were
     * added.
     */
    val adUnits: MutableMap<String, AdUnit> = linkedMapOf()

    abstract val TEST_UNIT_REWARDED_VIDEO: String
    abstract val TEST_UNIT_BANNER: String
    abstract val TEST_UNIT_MEDIUM_REC: String
    var rewardAdUnitId = ""
    var rewardEvent: (error:Int, message:String) -> Unit = {error, message ->}
    var isRewarded = false

    /**
     * init mediation from the ads config (remote config or resource)
     */
    fun initialize(context: Activity, fromRemoteConfig:Boolean=true, onInitialized: (AdNetwork) -> Unit) {
        // First call: picks the config source, then hands the app id to the subclass initializer.
        // Later calls skip initialization, re-enable ads and invoke the callback at once.
        if (!isInitialized) {
            Log.d(TAG, "initialize network mediation")
            if (fromRemoteConfig) {
                adsConfig = AdsConfig.fromRemoteConfigOrResource(context)
                adsConfig?.let {
                    // APS starts only when the config has a non-blank APS app id.
                    if (!it.apsAppId.isBlank()) {
                        AmazonAPS.initialize(context, it.apsAppId)
                    }
                    // Network init always runs with testMode false, and the inner callback passes
                    // this network to the caller.
                    initialize(context, it.appId, false) {
                        onInitialized.invoke(this)
                    }
                }
                // With no config, ads are disabled and onInitialized is never invoked.
                if (adsConfig == null)
                    isDisabled = true
            } else {
                // adsConfig stays null on this path, so the init*Ad methods will not find any
                // unit.
                initialize(context, "", false) {
                    onInitialized.invoke(this)
                }
            }
        } else {
            Log.d(TAG, "Network Mediation is already initialized")
            initialized = true
            enableAds()
            onInitialized.invoke(this)
        }
    }

    /**
     * Unlike the medium rectangle path, an unknown adName is skipped without a warning.
     */
    fun initBannerAd(context: Activity, bannerLayout:LinearLayout, adName:String="Banner", keywords:String="") {
        if (isDisabled) {
            return
        }
        // Clearing old children keeps repeated calls from stacking several banners in one layout.
        if (bannerLayout.childCount > 0) {
            Log.w(TAG, "Banner ad is already exists, remove it.")
            bannerLayout.removeAllViews()
        }
        // disableAds hides an ad view's parent, which can be this layout, so it is shown again
        // before the new banner goes in.
        if (bannerLayout.visibility == View.GONE) {
            bannerLayout.visibility = View.VISIBLE
        }
        adsConfig?.getAdUnit(adName)?.let {
            // The APS slot is set for each unit just before its view is created.
            AmazonAPS.setAdSlotId(it.apsSlot)
            createBanner(context, adName, it.id, bannerLayout, calculateBannerHeight(), keywords)
        }
    }

    fun initMediumRectangleAd(context: Activity, adName:String, adLayout: LinearLayout, isTest:Boolean=false, keywords:String="") {
        if (isDisabled) {
            return
        }
        if (adLayout.childCount > 0) {
            Log.w(TAG, "MRec ad is already exists, remove it.")
            adLayout.removeAllViews()
        }
        adsConfig?.getAdUnit(adName)?.let {
            AmazonAPS.setAdSlotId(it.apsSlot)
            createMediumRectangleAd(context, adName, it.id, adLayout,isTest, keywords)
        }?: run {
            Log.w(TAG, "MRec Ad unit not found ($adName).")
        }
    }

    /**
     * Wraps the caller's callback so the grant is saved under adName before the caller is told.
     */
    fun initRewardedAd(context: Activity, adName:String, rewardEvent: (amount:Int, type:String) -> Unit) {
        adsConfig?.getAdUnit(adName)?.let {
            initRewardedAd(context, it.name, it.id) {amount, type ->
                saveRewarded(context, adName, amount, type)
                rewardEvent.invoke(amount, type)
            }
        }
    }

    fun initRewardedAd(context: Activity, rewardEvent: (amount:Int, type:String) -> Unit) {
        initRewardedAd(context,"Rewarded", rewardEvent)
    }

    /**
     * Builds a fresh wrapper on each call, over the default preferences and encrypted with the
     * app's secret key.
     */
    private fun securePrefs(context: Context): SecureSharedPreferences {
        val ptmPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val secret = context.appInfo.secretKey
        return SecureSharedPreferences(context, ptmPrefs, secret)
    }

    /**
     * An amount of 0 is stored as 1 and a blank type as "day", so every saved grant lasts at least
     * one day in checkVideoRewardedStatus.
     */
    fun saveRewarded(context: Activity, adName:String, amount: Int, type:String) {
        Log.d(TAG, "saveRewarded, amount = $amount")
        securePrefs(context).edit()
            .putLong("rewarded_${adName}_start", System.currentTimeMillis())
            .putInt("rewarded_${adName}_amount", if (amount == 0) 1 else amount)
            .putString("rewarded_${adName}_type", type.ifBlank { "day" })
            .apply()
    }

    /**
     * With start set to 0, expiry is the epoch plus the amount in days, which is in the past. The
     * status turns EXPIRED while the amount stays stored.
     */
    fun makeRewardedExpire(context: Context, adName: String="Rewarded") {
        Log.d(TAG, "makeRewardedExpire")
        securePrefs(context).edit()
            .putLong("rewarded_${adName}_start", 0)
            .apply()
    }

    /**
     * Removing all three keys makes checkVideoRewardedStatus return NONE.
     */
    fun clearRewardedInfo(context: Context, adName:String="Rewarded") {
        Log.d(TAG, "clearRewardedInfo")
        securePrefs(context).edit().apply {
            putInt("rewarded_${adName}_amount", 0)
            remove("rewarded_${adName}_amount")
            remove("rewarded_${adName}_start")
            remove("rewarded_${adName}_type")
            apply()
        }
    }

    /**
     * The amount is read as days. Example: saved at time T with amount 2 gives REWARDED until T
     * plus 2 calendar days, then EXPIRED. A missing or non-positive amount gives NONE.
     */
    fun checkVideoRewardedStatus(context: Context, adName: String="Rewarded"): RewardStatus {
        val secProperty = securePrefs(context)
        val rewardedAmt = secProperty.getInt("rewarded_${adName}_amount", 0)
        Log.d(TAG, "checkVideoRewardedStatus, rewardedAmt = $rewardedAmt")
        if (rewardedAmt > 0) {
            val rewardedTime = secProperty.getLong("rewarded_${adName}_start",0)
            val expiryTime = Calendar.getInstance().apply {
                timeInMillis = rewardedTime
                add(Calendar.DATE, rewardedAmt)
            }
            return if (expiryTime.after(Calendar.getInstance())) {
                RewardStatus.REWARDED
            } else {
                RewardStatus.EXPIRED
            }
        }
        return RewardStatus.NONE
    }

    /**
     * Shows each stored ad view and its parent again.
     */
    open fun enableAds() {
        Log.d(TAG, "enableAds (base)")
        isDisabled = false
        adUnits.entries.forEach {
            (it.value.adObject as? View)?.visibility = View.VISIBLE
            ((it.value.adObject as? View)?.parent as? ViewGroup)?.visibility = View.VISIBLE
        }
    }
    /**
     * Hides each stored ad view and its parent. Objects that are not Views are left alone.
     */
    open fun disableAds() {
        Log.d(TAG, "disableAds (base)")
        isDisabled = true
        adUnits.entries.forEach { entry ->
            entry.value.run {
                val v = entry.value.adObject
                if (v is View) {
                    v.visibility = View.GONE
                    v.parent.apply {
                        (this as? ViewGroup)?.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Subclasses may override this. The base class always answers false.
     */
    open fun isDebugOrTest(adView: View):Boolean {return false}

    /**
     * Linear scan that returns the first unit whose id matches. It throws NoSuchElementException
     * when no unit matches.
     */
    fun adUnitFromId(adUnitId: String): AdUnit {
        adUnits.entries.forEach {
            if (it.value.id == adUnitId) return it.value
        }
        throw NoSuchElementException("No element of the map was transformed to a non-null value.")
    }

    /**
     * Passes only the height, so the width keeps the -1 default of createAdView.
     */
    open fun createBanner(context: Activity, adName:String, adUnitId:String, container: ViewGroup?, bannerHeight:Int, keywords: String): ViewGroup {
        return createAdView(context, adName, adUnitId, container, bannerHeight, isTest = false, keywords = keywords)
    }
    abstract fun createInterstitial(context: Activity, adName: String, adUnitId: String): Any?

    abstract fun createAdView(activity: Activity, adName: String, adUnitId: String, container: ViewGroup?=null, height:Int=-1, width:Int=-1, isTest: Boolean=false, keywords: String="", onLoaded: ((AdNetwork) -> Unit)?=null): MaxAdView

    /**
     * Called by the public initialize with the config's app id, or with "" when no remote config
     * is used.
     */
    protected abstract fun initialize(context: Activity, appId:String, testMode:Boolean, onInitialized: () -> Unit)

    abstract fun initRewardedAd(context: Activity, adUnitName:String, adUnitId: String, onReward: (amount: Int, type: String) -> Unit)
    abstract fun showRewardedAd(adName: String="Rewarded"): Boolean
    abstract fun refreshBannerAd(context:Activity, bannerName:String="Banner")
    abstract fun pauseAd(adName:String)
    abstract fun resumeAd(adName:String)

    abstract fun pauseAdView(activity: Activity)
    abstract fun resumeAdView(activity: Activity)
    abstract fun destroyAdView()

    abstract val xmlTag: String
    /**
     * Fixed 300 wide by 250 high: height comes first among the positional arguments.
     */
    open fun createMediumRectangleAd(context: Activity, adName: String, adUnitId: String, adContainer: ViewGroup?=null, isTest:Boolean=false, keywords: String="", onLoaded: ((AdNetwork) -> Unit)?=null): ViewGroup {
        return createAdView(context, adName, adUnitId, adContainer, 250, 300, isTest, keywords,onLoaded)
    }

    abstract fun showMediationDebugger(activity: Activity)
}
