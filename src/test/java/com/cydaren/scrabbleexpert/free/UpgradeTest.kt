/*
 * Checks how MainActivity switches between free and Pro. Each test sets which purchases the stub
 * store owns, starts the activity through startMain, and verifies the mode with assertPro, which
 * checks the title, the ad switch, the buy menu item and, in Pro, two searches. Some tests set the
 * store's purchases only after start-up, so Pro there must come from a later store query.
 */
package com.cydaren.scrabbleexpert.free

import android.content.Intent
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import app.iap.SecureSharedPreferences
import app.iap.appInfo
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.cydaren.ads.AppLovinNetwork
import com.cydaren.anagram.SearchType
import com.cydaren.scrabbleexpert.dutch.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpgradeTest {
    private val pro = listOf(Purchase(listOf("pro_upgrade"), "token"))

    @After
    fun reset() {
        // ownedPurchases lives in a companion object, so without this reset a Pro list set by one
        // test would still be owned in the next.
        BillingClient.ownedPurchases = emptyList()
    }

    private fun MainActivity.menu() = findViewById<Toolbar>(R.id.toolbar).also { invalidateOptionsMenu(); idle() }.menu

    private fun MainActivity.assertPro(pro: Boolean) {
        val name = getString(com.cydaren.ads.R.string.app_name)
        assertEquals(if (pro) "$name Pro" else name, supportActionBar!!.title)
        assertEquals(pro, AppLovinNetwork.isDisabled)
        assertEquals(!pro, menu().findItem(R.id.menu_buy_pro).isVisible)
        if (pro) listOf("KAMPIOENSCHAP", "????").forEach { assertTrue(search(SearchType.ANAGRAM, it).contains("found")) }
    }

    @Test
    fun freeAtStartAndBuyProOpensPaidStorePage() {
        val a = startMain().get()
        a.assertPro(false)
        a.onOptionsItemSelected(a.menu().findItem(R.id.menu_buy_pro))
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://details?id=com.cydaren.scrabbleexpert.dutch.pro", intent.dataString)
    }

    @Test
    fun proAtStartFromStoreOrSavedToken() {
        startMain(owned = pro).get().assertPro(true)
        val ctx = RuntimeEnvironment.getApplication()
        // Clearing the preferences drops what the first start saved. The second startMain makes
        // the store own nothing and writes the dictionary back, so only the token saved below can
        // turn Pro on.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear().commit()
        SecureSharedPreferences(ctx, PreferenceManager.getDefaultSharedPreferences(ctx), ctx.appInfo.secretKey)
            .edit().putString("purchaseToken", "saved").commit()
        startMain().get().assertPro(true)
    }

    @Test
    fun restoreQueriesStore() {
        val a = startMain().get()
        // The store is given the purchase only after start-up, so the first query found nothing
        // and Pro can only come from the query the restore item makes.
        BillingClient.ownedPurchases = pro
        a.onOptionsItemSelected(a.menu().findItem(R.id.menu_restore_pro))
        idle()
        a.assertPro(true)
    }

    @Test
    fun searchWhileFreeRechecksVersion() {
        val a = startMain().get()
        BillingClient.ownedPurchases = pro
        a.search(SearchType.ANAGRAM, "ZON")
        idle()
        a.assertPro(true)
    }
}
