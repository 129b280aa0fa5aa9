/*
 * Checks the ads and reward flow of the main screen: the banner in the fourth ad slot pausing with
 * the activity, the limit dialog leading to a rewarded video that lifts the limits and hides ads,
 * a watch attempt before the video is ready, a saved reward lasting across starts until forced to
 * expire, and the encrypted preference wrapper. refused() is the probe each test uses: it taps
 * Search and reports whether the limit dialog came up instead of a search.
 */
package com.cydaren.scrabbleexpert.free

import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import app.iap.SecureSharedPreferences
import com.applovin.mediation.ads.MaxAdView
import com.cydaren.ads.AppLovinNetwork
import com.cydaren.ads.RewardStatus
import com.cydaren.scrabbleexpert.dutch.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /** Types [letters] and taps Search; true when the free-limit warning came up instead of a search. */
    private fun MainActivity.refused(letters: String): Boolean {
        findViewById<EditText>(R.id.ed_search).setText(letters)
        // Cleared so the wait below ends only on this search's own status.
        findViewById<TextView>(R.id.status_text).text = ""
        // Reset so any dialog found below comes from this click.
        ShadowDialog.reset()
        findViewById<TextView>(R.id.btn_search).performClick()
        idle()
        // With no dialog, waits for the search to write its status so it has finished before the
        // next step.
        return (ShadowDialog.getLatestDialog() != null).also { if (!it) waitFor { status().isNotEmpty() } }
    }

    private fun MainActivity.rewardItemVisible(): Boolean {
        // The menu is rebuilt and idled so the item's visibility reflects the current reward
        // state.
        invalidateOptionsMenu(); idle()
        return findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_reward).isVisible
    }

    private fun message() = latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun bannerInLayout4PausesAndResumesWithScreen() {
        val c = startMain()
        val banner = c.get().findViewById<LinearLayout>(R.id.ad_layout4).getChildAt(0) as MaxAdView
        assertEquals(0, c.get().findViewById<LinearLayout>(R.id.ad_layout1).childCount)
        assertEquals(c.get().findViewById<View>(android.R.id.content).width, banner.width) // spans the screen
        c.pause()
        // Pausing the screen stops the banner's auto refresh and resuming restarts it.
        assertFalse(banner.isAutoRefreshing)
        c.resume()
        assertTrue(banner.isAutoRefreshing)
        AppLovinNetwork.disableAds(); AppLovinNetwork.enableAds() // limits lifted, then put back
        assertEquals(View.VISIBLE, c.get().findViewById<View>(R.id.ad_layout4).visibility)
    }

    @Test
    fun getFreeWatchesVideoAndLiftsLimits() {
        val a = startMain().get()
        // Four blanks and thirteen letters each exceed a limit and are refused.
        assertTrue(a.refused("????"))
        assertTrue(a.refused("KAMPIOENSCHAP"))
        assertEquals("Buy Pro", latestDialog().getButton(BUTTON_NEUTRAL).text)
        latestDialog().getButton(BUTTON_POSITIVE).apply { assertEquals("Get Free", text) }.performClick()
        idle()
        assertEquals(a.getString(R.string.msg_rewarded_video_confirm), message())
        // Advances the main looper one second so delayed work runs before the confirm button is
        // tapped.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        latestDialog().getButton(BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(a.getString(R.string.msg_rewarded_video_thankyou), ShadowToast.getTextOfLatestToast())
        // The reward leaves no "rewarded_" key in the default preferences.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx).all.keys.any { it.startsWith("rewarded_") })
        assertEquals(RewardStatus.REWARDED, AppLovinNetwork.checkVideoRewardedStatus(a))
        assertFalse(a.refused("KAMPIOENSCHAP"))
        assertFalse(a.refused("????"))
        // Once rewarded, the banner slot is hidden along with the reward menu item.
        assertEquals(View.GONE, a.findViewById<View>(R.id.ad_layout4).visibility)
        assertFalse(a.rewardItemVisible())
    }

    @Test
    fun watchBeforeVideoLoadedKeepsLimits() {
        val a = startMain().get()
        a.onOptionsItemSelected(a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_reward))
        idle()
        latestDialog().getButton(BUTTON_POSITIVE).performClick()
        idle()
        // Confirming before the video has loaded only shows a toast, and the limits stay.
        assertEquals("Video is not ready", ShadowToast.getTextOfLatestToast())
        assertTrue(a.refused("KAMPIOENSCHAP"))
    }

    @Test
    fun laterStartKeepsRewardUntilItExpires() {
        // A one-day reward saved during one start holds for the next; after forced expiry a start
        // shows the renew message, and once dismissed the status is NONE and the limits return.
        AppLovinNetwork.saveRewarded(startMain().get(), "Rewarded", 1, "day")
        val a = startMain().get()
        assertFalse(a.refused("KAMPIOENSCHAP"))
        assertFalse(a.rewardItemVisible())
        AppLovinNetwork.makeRewardedExpire(ctx)
        val b = startMain().get()
        assertEquals(b.getString(R.string.msg_rewarded_video_renew), message())
        latestDialog().dismiss()
        assertEquals(RewardStatus.NONE, AppLovinNetwork.checkVideoRewardedStatus(b))
        assertTrue(b.refused("KAMPIOENSCHAP"))
        assertTrue(b.rewardItemVisible())
    }

    @Test
    fun securePreferencesStoreEncryptedUnderMd5Keys() {
        val plain = ctx.getSharedPreferences("secure", 0)
        SecureSharedPreferences(ctx, plain, "s1").edit().putInt("a", 42).putString("b", "text").commit()
        // The plain store holds the two listed keys, not "a" and "b", and no value reads as 42 or
        // "text"; the same "s1" reads them back, while "s2" finds nothing and returns the default.
        assertEquals(setOf("0cc175b9c0f1b6a831c399e269772661", "926bb8e6c62c823e63afbd414e9229a7"), plain.all.keys)
        assertFalse(plain.all.values.any { it == "42" || it == "text" })
        val back = SecureSharedPreferences(ctx, plain, "s1")
        assertEquals(42, back.getInt("a", 0))
        assertEquals("text", back.getString("b", null))
        assertEquals(-1, SecureSharedPreferences(ctx, plain, "s2").getInt("a", -1))
    }
}
