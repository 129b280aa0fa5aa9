/*
 * MainActivity switches the search screen between a limited free setup and an unlimited one.
 * onCreate applies the free limits and starts the purchase flow. The upgrade listener then calls
 * setupProVersion for state 1 and initializeAds for any other state. initializeAds places the
 * banner and reads the saved rewarded-video status to decide the limits. Limit warnings, menu
 * items and the rewarded callback can all lift the limits through showRewardDialog or the upgrade
 * prompt. Together they share rewardedFlag, the word-size and wildcard limits, and the adNetwork
 * object.
 */
package com.cydaren.scrabbleexpert.free

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import app.analytics.Analytics
import app.billing.BillingUpgradeManager
import app.config.RemoteConfig
import app.context.AppContextHolder
import app.dialog.DialogBuilder
import app.iap.UpgradeManager
import app.iap.addButton
import app.iap.addPositiveButton
import app.iap.logEvent
import app.iap.setMessage
import app.iap.show
import app.iap.showToast
import app.search.SearchActivity
import com.cydaren.ads.AppLovinNetwork
import com.cydaren.ads.RewardStatus
import com.cydaren.anagram.DefinitionActivity
import com.cydaren.scrabbleexpert.dutch.R

class MainActivity : SearchActivity(), DefinitionActivity.OnDefinitionEvent {

    /**
     * Set true when a video reward is earned or a saved REWARDED status is found. While true,
     * showRewardDialog returns at once and the reward menu item stays hidden.
     */
    private var rewardedFlag = false

    /* ======================= Ads & IAP ======================= */
    private lateinit var upgradeManager: UpgradeManager

    private val adNetwork: AppLovinNetwork = AppLovinNetwork // For AppLovin

    private var rewardVideoEnabled: Boolean = true     // Enable / Disable reward videos

    /**
     * Passed to initRewardedAd; both arguments are ignored. On a completed reward it records the
     * flag, logs the event and lifts the limits through setFeatureLimit(false), which also turns
     * ads off.
     */
    private val rewardedCallback: (Int, String) -> Unit = { _, _ ->
        rewardedFlag = true
        Analytics.get(AppContextHolder.context).logEvent("Rewarded", null)
        setFeatureLimit(false)	    	        // Disable limit
        val msg = getString(R.string.msg_rewarded_video_thankyou)	 // Rewarded for passing video!
        showToast(msg)
    }

    private val freeLimitCallback: () -> Unit = {
        setFeatureLimit(true)		            // Re-add limit
    }

    // Enable / Disable the feature limitations (true = free version, false = pro version)
    private fun setFeatureLimit(enable: Boolean){
        // Both branches set maxWordSize and engine.maxWordSize together and swap the list of
        // offered lengths. Example: enable=true gives 10 letters, 3 wildcards, the free length
        // list and ads on; false gives 15 letters, 99 wildcards, the pro list and ads off.
        Log.d("Anagram", "setFeatureLimit($enable)")

        if(enable) {
            // Apply the restriction for the free version (maximum inputs allowed: 10 letters, 3 blank)
            maxWordSize = 10
            maxWildcards = 3
            // The engine keeps its own copy of the limit, so it must be updated with the field or
            // searches would use the old size.
            engine.maxWordSize = maxWordSize
            setAvailableSizes(resources.getStringArray(R.array.search_length_free))
            adNetwork.enableAds()
        }else{
            // Remove the restrictions for the rewarded video (max inputs allowed: 15 letters, 99 blanks)
            maxWordSize = 15
            maxWildcards = 99
            engine.maxWordSize = maxWordSize
            setAvailableSizes(resources.getStringArray(R.array.search_length_pro))
            adNetwork.disableAds()
        }
    }


    /**
     * Called with no argument, so pro is true and the title gets " Pro" with the pro logo. It then
     * turns ads off, lifts the limits, drops the bottom padding kept for the definition ad and
     * replaces the onDone hook set by initializeAds with one that does nothing.
     */
    private fun setupProVersion(pro: Boolean = true) {
        Log.d(adNetwork.TAG, "setupProVersion")

        if(pro) {
            supportActionBar?.title = getString(com.cydaren.ads.R.string.app_name) + " Pro"
            supportActionBar?.setLogo(R.mipmap.icon_pro)
        }

        adNetwork.disableAds()     // Disable all ads
        setFeatureLimit(false)        // Remove the free version limits
        binding.adLayout4.setPadding(0, 0, 0, 0)
        onDone = {}
    }


    /**
     * The Buy Pro button shows whenever no purchase is recorded. The positive button reads "Get
     * Free" when Buy Pro is also shown and "Get Pro" when only the reward option applies. Both
     * lead to showRewardDialog. With neither option, the superclass shows the plain warning.
     */
    override fun showWarning (msg: String) {
        val showBuyPro = !upgradeManager.isPurchased()   // Show Buy Pro Button
        val showRewardVideoButton = rewardVideoEnabled

        if (showBuyPro || showRewardVideoButton) {
            DialogBuilder(this).show {
                setMessage(msg)

                if (showBuyPro) { // Show Buy Pro Button
                    addButton(R.string.btn_buy_pro) { upgradeManager.promptUpgrade(this@MainActivity) }
                }

                if(showRewardVideoButton && showBuyPro){ // ---------------------- Version FREE
                    addPositiveButton("Get Free") { showRewardDialog() }
                }
                else if(showRewardVideoButton){ // -----------------------------------  Versions PRO
                    addPositiveButton("Get Pro") { showRewardDialog() }
                }

            }
        }
        else {
            // Show the standard error package name
            super.showWarning(msg)
        }
    }

    // Show the reward ask dialog (force = true shows the renew message)
    private fun showRewardDialog(force: Boolean = false) {
        // Skipped when a reward is already active or ads are off, so a rewarded user never gets a
        // second offer in this session.
        if (rewardedFlag || adNetwork.isDisabled) {
            return  // Disable display reward
        }

        Analytics.get(AppContextHolder.context).logEvent("AskForRewardedVideo", null)
        // The rewarded ad is prepared before the dialog so Watch can call showRewardedAd. When
        // that returns false, the user gets a "not ready" toast instead.
        adNetwork.initRewardedAd(this, rewardedCallback)

        // force is true only from the EXPIRED branch of initializeAds, which picks the renew
        // wording.
        val askMsg = if(force){ // Renew the expired reward
            R.string.msg_rewarded_video_renew
        }else{ // Watch rewarded video to passing this.
            R.string.msg_rewarded_video_confirm
        }

        DialogBuilder(this).show {
            setMessageRes(askMsg)
            addPositiveButton(R.string.btn_watch) { dialog ->
                Analytics.get(AppContextHolder.context).logEvent("ShowRewardedVideo", null)
                if (!adNetwork.showRewardedAd()) showToast("Video is not ready")
                dialog.dismiss()
            }
            addButton(com.cydaren.ads.R.string.btn_cancel) { dialog -> dialog.dismiss() }
        }
    }


    /* ======================= App Ads ======================= */

    private fun initializeAds() {

        // Stop if the window is already closed.
        if (isFinishing){
            // The network callback below touches views, so setup stops for an activity that is
            // already closing.
            return
        }

        // A limit of 15 means an earlier pro or reward state lifted the limits. This resets the
        // plain title and logo and restores the free limits. Example: a package name containing
        // "dutch" gets 10 letters and 99 wildcards, while other packages get 10 and 3.
        if(maxWordSize == 15){
            supportActionBar?.title = getString(com.cydaren.ads.R.string.app_name)
            supportActionBar?.setLogo(R.mipmap.ic_launcher)

            val appPackage = applicationContext.packageName
            maxWildcards = if(appPackage.contains("french") || appPackage.contains("dutch")) 99 else 3
            maxWordSize = 10
            engine.maxWordSize = 10
            setAvailableSizes(resources.getStringArray(R.array.search_length_free))
        }

        // The block runs once the ad network is ready, and receives the network as it.
        adNetwork.initialize(this){

            // Show ads
            val bannerPosition = RemoteConfig.get(AppContextHolder.context).getLong("SX_AD_BANNER_POSITION").toInt()

            // Without definitions the bottom area hosts no definition ad, so its padding is
            // removed.
            if (!engine.wordList.definitionAvailable){
                binding.adLayout4.setPadding(0, 0, 0, 0)
            }

            // Positions 1 to 4 pick the matching layout; any other remote value, such as 0, falls
            // back to adLayout4.
            when(bannerPosition){
                1->it.initBannerAd(this, binding.adLayout1)
                2->it.initBannerAd(this, binding.adLayout2)
                3->it.initBannerAd(this, binding.adLayout3)
                4->it.initBannerAd(this, binding.adLayout4)
                else -> it.initBannerAd(this, binding.adLayout4)
            }

            if (rewardVideoEnabled) {
                // Check the saved rewarded status.
                // RewardStatus.NONE = never seen the video (limit on)
                // RewardStatus.EXPIRED = the video rewarded expire (limit on, ask for dialog)
                // RewardStatus.REWARDED = you have a valid reward (limit off)
                val status = adNetwork.checkVideoRewardedStatus(this)
                Log.d("Anagram", "RewardStatus = $status")
                // The flag mirrors the saved status, so only REWARDED hides the reward offers.
                rewardedFlag = status == RewardStatus.REWARDED

                when (status) {

                    RewardStatus.NONE -> {
                        setFeatureLimit(true) // Apply the restriction
                    }

                    // The expired reward is cleared from preferences before the renew dialog,
                    // which still shows because rewardedFlag was just set false.
                    RewardStatus.EXPIRED -> {
                        setFeatureLimit(true) // Apply the restriction
                        adNetwork.clearRewardedInfo(this) // Clear the reward info from preference
                        showRewardDialog(true) //Show expire dialog
                    }

                    RewardStatus.REWARDED -> { // Remove the restriction when there are reward videos.
                        setFeatureLimit(false)
                    }
                }
            }


        }

        // Set up the definition ad loader
        DefinitionActivity.setOnDefinitionEvent(this)
        // The hook is set after ad setup; setupProVersion later replaces it once an upgrade is
        // seen.
        onDone = {
            upgradeManager.recheckVersion(true)
        }

    }

    /* ======================= Life Cycle ======================= */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // Free limits apply from the start, because the purchase state is only known when the
        // listener fires.
        maxWildcards = 3
        maxWordSize = 10
        engine.maxWordSize = 10

        /* ======================= IAP Purchase ======================= */
        upgradeManager = BillingUpgradeManager(this, 1).apply {
            // The listener may fire more than once; the 15-letter check in initializeAds lets a
            // later non-upgraded state restore the free setup.
            setListener(object : UpgradeManager.Listener {
                override fun onStateChanged(state: Int) {
                    if (state == 1) {
                        Log.d("UpgradeManager", "VERSION_UPGRADED -> setupProVersion()")
                        setupProVersion()

                    }else {
                        Log.d("UpgradeManager", "VERSION_STANDARD-> checkVideoRewardedStatus()")
                        initializeAds()
                    }
                }
            })
        }
        // Started only after the listener is attached, so the first state change is not missed.
        upgradeManager.startPurchaseFlow()

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Banner size depends on the screen configuration, so it is rebuilt after a rotation or
        // similar change.
        adNetwork.refreshBannerAd(this)
    }

    override fun onResume() {
        super.onResume()
        // The banner is resumed after the base class resumes and, in onPause, paused before the
        // base class pauses.
        adNetwork.resumeAd("Banner")
    }

    override fun onPause() {
        adNetwork.pauseAd("Banner")
        super.onPause()
    }

    override fun onDestroy() {
        // Purchases are queried once more before the activity is torn down.
        upgradeManager.queryPurchases()
        super.onDestroy()
    }


    /* ======================= Menu ======================= */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)

        menu.findItem(R.id.menu_buy_pro).run {
            isVisible = !upgradeManager.isPurchased()
        }

        menu.findItem(R.id.menu_reward).run {
            // Offered only when rewards are enabled, billing reports a purchase as available and
            // no reward is active.
            isVisible = (rewardVideoEnabled && upgradeManager.isPurchaseAvailable() && !rewardedFlag)
        }

        menu.findItem(R.id.menu_restore_pro).run {
            // Restore stays visible while ads are on; once setupProVersion disables them, it is
            // hidden.
            isVisible = !adNetwork.isDisabled	// Prevent restore if the ads are disabled.
        }

        // These three items are always hidden here, though onOptionsItemSelected still handles
        // them.
        menu.findItem(R.id.menu_cancel_reward).run {
            isVisible = false
        }
        menu.findItem(R.id.menu_mediation_test).run {
            isVisible = false
        }

        menu.findItem(R.id.menu_user_consent).run {
            isVisible = false
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every id listed here returns true, including the two that do nothing; other ids go to
        // the superclass.
        when (item.itemId) {

            R.id.menu_buy_pro -> {
                upgradeManager.promptUpgrade(this)
            }

            R.id.menu_restore_pro -> {
                upgradeManager.queryPurchases()

            }

            R.id.menu_cancel_upgrade -> {
            }

            R.id.menu_reward -> {
                // This repeats the rewardedFlag guard so that the click is only logged when a
                // dialog can follow.
                if (!rewardedFlag){
                    logEvent("RewardClicked")
                    showRewardDialog()
                }
            }

            R.id.menu_cancel_reward -> {
            }

            R.id.menu_mediation_test -> {
                adNetwork.showMediationDebugger(this)
            }

            R.id.menu_user_consent -> {
                adNetwork.showConsentFlow(this)
            }

            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }



    /* ======================= Interface ======================= */
    override fun onDefinitionStart(word:String, pro:Boolean){
    }

    override fun onDefinitionFinished(word:String, pro:Boolean){
    }

    override fun onDefinitionAdLoad(adLayout: LinearLayout) {

        // Stop if the window is already closed.
        if (isClosed || isFinishing){
            // The definition screen may request an ad after this activity closed, so nothing is
            // loaded then.
            Log.d("AdsHelper", "onDefinitionAdLoad, app is closed, not load (Closed=$isClosed, Finishing=${isFinishing})")
            return
        }

        Log.d(adNetwork.TAG, "onDefinitionAdLoad")
        // With ads off the slot is collapsed. Otherwise a medium rectangle loads under the
        // "Definition" name, which the pause and resume callbacks below reuse.
        if (adNetwork.isDisabled) {
            adLayout.visibility = View.GONE
            Log.d("AdsHelper", "Hide definition ad")
        } else {
            adLayout.visibility = View.VISIBLE
            adNetwork.initMediumRectangleAd(this, "Definition", adLayout)
            Log.d(adNetwork.TAG, "Init definition ad")
        }
    }

    override fun onDefinitionAdPause(activity: Activity) {
        // The name must match the one used in onDefinitionAdLoad so the same ad is paused and
        // resumed.
        adNetwork.pauseAd("Definition")
    }

    override fun onDefinitionAdResume(activity: Activity) {
        adNetwork.resumeAd("Definition")
    }



}
