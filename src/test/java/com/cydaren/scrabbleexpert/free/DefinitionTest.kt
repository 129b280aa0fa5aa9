/*
 * Follows a search result to its definition screen, with a local HTTP server started on port 8089
 * before each test and stopped after it. define() searches, lays out the result list, taps the row
 * of a word, checks that the started intent targets DefinitionActivity, builds that activity from
 * it and waits until text shows. The tests then check the definition or not-found text and whether
 * the ad slot shows.
 */
package com.cydaren.scrabbleexpert.free

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.applovin.mediation.ads.MaxAdView
import com.cydaren.ads.AppLovinNetwork
import com.cydaren.anagram.DefinitionActivity
import com.cydaren.anagram.SearchType
import com.cydaren.scrabbleexpert.dutch.R
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DefinitionTest {
    private lateinit var server: HttpServer

    @Before
    fun startApi() {
        server = wordapi.start(8089)
    }

    @After
    fun stopApi() {
        // stop(0) closes without waiting, freeing the port for the next test.
        server.stop(0)
    }

    /** Searches [letters], taps the result [word] and opens the definition screen it starts; once its text shows. */
    private fun MainActivity.define(letters: String, word: String): DefinitionActivity {
        search(SearchType.ANAGRAM, letters)
        val list = findViewById<RecyclerView>(R.id.recycler_view)
        // RecyclerView creates row views only on layout, so it is measured and laid out before
        // rows are searched.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // Rows read "WORD score", so the trailing space keeps a word from matching a longer one
        // that starts the same way.
        list.children.map { it as TextView }.first { it.text.startsWith("$word ") }.performClick()
        val intent = shadowOf(this).nextStartedActivity
        assertEquals(DefinitionActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(DefinitionActivity::class.java, intent).setup().get().also { d ->
            waitFor { d.text().isNotEmpty() }
        }
    }

    private fun DefinitionActivity.text() = findViewById<TextView>(R.id.definition_text).text.toString()

    @Test
    fun knownWordShowsDefinitionWithAd() {
        val d = startMain().get().define("SUIH", "HUIS")
        assertEquals("Een gebouw waarin mensen wonen.", d.text())
        val slot = d.findViewById<LinearLayout>(R.id.definition_ad)
        assertEquals(View.VISIBLE, slot.visibility)
        // The definition screen hosts its own banner under its own unit id.
        assertEquals("definition-nl", (slot.getChildAt(0) as MaxAdView).adUnitId)
    }

    @Test
    fun unknownWordShowsNotFoundAndNoAdWhenAdsOff() {
        // The saved one-day reward turns ads off, so the slot is hidden.
        AppLovinNetwork.saveRewarded(startMain().get(), "Rewarded", 1, "day")
        val d = startMain().get().define("TAK", "KAT")
        assertEquals(d.getString(R.string.definition_not_found), d.text())
        assertEquals(View.GONE, d.findViewById<View>(R.id.definition_ad).visibility)
    }
}
