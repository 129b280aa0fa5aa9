package com.cydaren.scrabbleexpert.free

import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.cydaren.anagram.SearchType
import com.cydaren.scrabbleexpert.dutch.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Starts MainActivity as the launcher does; a saved dictionary skips the first-start picker; the store owns [owned]. */
fun startMain(dictionary: String? = "basis", owned: List<Purchase> = emptyList()): ActivityController<MainActivity> {
    BillingClient.ownedPurchases = owned
    if (dictionary != null)
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("Dictionary", dictionary).commit()
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
}

fun idle() = ShadowLooper.idleMainLooper()

/** Idles the main looper until [done] holds (the search and the look-up run on a background thread). */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(5)
        idle()
    }
}

fun MainActivity.status(): String = findViewById<TextView>(R.id.status_text).text.toString()

/** Picks [type] (and the size at spinner position [sizePos]), types [letters], taps Search and waits; returns the status. */
fun MainActivity.search(type: SearchType, letters: String = "", sizePos: Int = 0): String {
    findViewById<Spinner>(R.id.spn_search_type).setSelection(type.getResourcePosition())
    findViewById<Spinner>(R.id.spn_search_size).setSelection(sizePos)
    idle()
    findViewById<EditText>(R.id.ed_search).setText(letters)
    findViewById<TextView>(R.id.status_text).text = ""
    findViewById<TextView>(R.id.btn_search).performClick()
    waitFor { status().isNotEmpty() }
    return status()
}

fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog
