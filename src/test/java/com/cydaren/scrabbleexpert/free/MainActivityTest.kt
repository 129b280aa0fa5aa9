/*
 * Drives the main screen under Robolectric through searches, input checks that open the limit
 * dialog, the sort dialog, word list choice, settings round trips, first-start language, exit,
 * state restore and the house ad and about dialogs. rows() binds every adapter position into a
 * fresh view holder, so header rows such as "4 letters (1)" and word rows such as "BOOM 5" come
 * back as text. Several steps wait for the status text to report "found" before reading rows, and
 * each test compares them with scores worked out from the Scrabble letter values.
 */
package com.cydaren.scrabbleexpert.free

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.style.ForegroundColorSpan
import android.text.Spanned
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.os.LocaleListCompat
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.cydaren.anagram.SearchType
import com.cydaren.scrabbleexpert.SettingsActivity
import com.cydaren.scrabbleexpert.dutch.R
import com.warkiz.widget.IndicatorSeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    private fun MainActivity.rows(): List<TextView> {
        val rv = findViewById<RecyclerView>(R.id.recycler_view)!!
        val a = rv.adapter!!
        // Binding each position directly reads every row, including those a laid-out list would
        // not show.
        return (0 until a.itemCount).map { i -> a.createViewHolder(rv, a.getItemViewType(i)).also { a.bindViewHolder(it, i) }.itemView as TextView }
    }

    private fun MainActivity.words() = rows().map { it.text.toString() }
    private fun MainActivity.menu(id: Int) = shadowOf(this).clickMenuItem(id)
    private fun MainActivity.edit() = findViewById<EditText>(R.id.ed_search)
    private fun MainActivity.waitFound() = waitFor { status().contains("found") }

    @Test fun searchTypesBlanksAndSearchBox() {
        val a = startMain().get()
        // The status gives the count and the time with two decimals, either decimal separator
        // accepted.
        assertTrue(a.search(SearchType.ANAGRAM, "?oom").matches(Regex("1 words found in \\d+[.,]\\d\\d s")))
        val boom = a.rows()[1].text as Spanned
        // The blank takes B and scores 0, so BOOM is 0 + 1 + 1 + 3 = 5, and the single colour span
        // starts at 0, the blank's position.
        assertEquals(listOf("4 letters (1)", "BOOM 5"), a.words())
        assertEquals(0, boom.getSpans(0, 4, ForegroundColorSpan::class.java).map { boom.getSpanStart(it) }.single())
        // Choosing a type in the spinner starts a search on its own; LETTER2 rows have their space
        // at index 2.
        a.findViewById<Spinner>(R.id.spn_search_type).setSelection(SearchType.LETTER2.getResourcePosition())
        a.waitFound()
        assertTrue(a.words().drop(1).all { it.indexOf(' ') == 2 } && a.words().size > 10)
        a.findViewById<Spinner>(R.id.spn_search_type).setSelection(SearchType.BY_LENGTH.getResourcePosition())
        idle()
        // Size position 8 gives the nine-letter group; SCHRIJVEN is 2+5+4+2+1+4+4+1+1 = 24.
        a.findViewById<Spinner>(R.id.spn_search_size).setSelection(8)
        a.waitFound()
        assertEquals(listOf("9 letters (3)", "SCHRIJVEN 24", "STRATEGIE 15", "WOORDSPEL 20"), a.words())
        a.edit().setText("ab")
        a.edit().setSelection(1)
        // The wildcard button inserts '?' at the cursor, and the text reads back uppercase.
        a.findViewById<TextView>(R.id.btn_wildcard).performClick()
        assertEquals("A?B", a.edit().text.toString())
        a.findViewById<TextView>(R.id.btn_clear).performClick()
        assertEquals("", a.edit().text.toString())
        a.search(SearchType.ANAGRAM, "")
        a.edit().setText("MAAN")
        // The keyboard's search action starts a search as the button does.
        a.edit().onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        a.waitFound()
        assertEquals(listOf("4 letters (1)", "MAAN 6"), a.words())
    }

    @Test fun inputChecks() {
        val a = startMain().get()
        // Each missing or wrong input yields its own status message instead of a search.
        assertEquals("Please select a word length", a.search(SearchType.BY_LENGTH))
        assertEquals("Please enter at least one letter", a.search(SearchType.PREFIX))
        assertEquals("Please enter at least two letters", a.search(SearchType.ANAGRAM, "A"))
        assertEquals("This search needs exactly six letters", a.search(SearchType.FORMULA7, "ABCDEFG"))
        // Sixteen letters and four blanks exceed the limits: the dialog offers Buy Pro (-3,
        // neutral) and Get Free (-1, positive), and no search runs, so the status stays empty.
        for ((letters, msg) in listOf("ABCDEFGHIJKLMNOP" to "limited to 10 letters", "AB????" to "limited to 3 blanks")) {
            a.findViewById<TextView>(R.id.status_text).text = ""
            a.edit().setText(letters)
            a.findViewById<TextView>(R.id.btn_search).performClick()
            idle()
            val d = latestDialog()
            assertTrue(d.isShowing && d.findViewById<TextView>(android.R.id.message)!!.text.endsWith(msg))
            assertEquals("Buy Pro", d.getButton(-3).text)
            assertEquals("Get Free", d.getButton(-1).text)
            assertEquals("", a.status())
            d.dismiss()
        }
    }

    @Test fun resultOptionsSavedAndRedrawn() {
        val a = startMain().get()
        a.search(SearchType.BUILD, "BOEKEN")
        assertEquals("6 letters (1)", a.words()[0])
        a.menu(R.id.menu_sort)
        val d = latestDialog()
        // The second button of each group picks score order and shortest group first, and the font
        // is set to 24.
        for (id in listOf(R.id.rg_word_sort, R.id.rg_length_sort)) d.findViewById<RadioGroup>(id)!!.run { check(getChildAt(1).id) }
        d.findViewById<IndicatorSeekBar>(R.id.font_seekbar)!!.setProgress(24f)
        d.getButton(-1).performClick()
        idle()
        // All three choices are stored as strings.
        assertEquals(listOf("1", "1", "24"), listOf("WordSorting", "LengthSorting", "FontSize").map { prefs.getString(it, "") })
        val rows = a.rows()
        // Groups now ascend and words descend by score: EB is 1 + 3 = 4, EE and EN tie at 2 and
        // stay alphabetical, KOE is 3 + 1 + 1 = 5.
        assertEquals(listOf("2 letters (3)", "EB 4", "EE 2", "EN 2", "3 letters (2)", "KOE 5", "EEN 3"), rows.take(7).map { it.text.toString() })
        assertEquals(24f, rows[1].textSize, 0.01f)
    }

    @Test fun dictionaries() {
        // startMain(null) leads to a list picker that cannot be cancelled; position 0 stores
        // "basis" and shows its caption.
        val a = startMain(null).get()
        val picker = latestDialog()
        assertFalse(shadowOf(picker).isCancelable)
        picker.listView.performItemClick(null, 0, 0)
        val toolbar = a.findViewById<Toolbar>(R.id.toolbar)
        val captions = a.resources.getStringArray(R.array.word_list_captions)
        assertEquals("basis", prefs.getString("Dictionary", ""))
        assertEquals(captions[0], toolbar.subtitle)
        // AARDE is missing from the basis list but found in the full one, scoring 1 + 1 + 2 + 2 +
        // 1 = 7.
        assertTrue(a.search(SearchType.ANAGRAM, "AARDE").startsWith("0 words"))
        a.menu(R.id.menu_dictionary)
        latestDialog().listView.performItemClick(null, 1, 1)
        assertEquals("volledig", prefs.getString("Dictionary", ""))
        assertEquals(captions[1], toolbar.subtitle)
        a.search(SearchType.ANAGRAM, "AARDE")
        assertEquals(listOf("5 letters (1)", "AARDE 7"), a.words())
    }

    @Test fun settingsRoundTrip() {
        val a = startMain().get()
        a.search(SearchType.ANAGRAM, "BOOM")
        a.menu(R.id.menu_settings)
        val started = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(SettingsActivity::class.java.name, started.component!!.className)
        prefs.edit().putString("FontSize", "26").putString("ScoreType", "1").commit()
        // Changes returned with RESULT_CANCELED are not applied: BOOM keeps its Scrabble 3 + 1 + 1
        // + 3 = 8.
        shadowOf(a).receiveResult(started, Activity.RESULT_CANCELED, null)
        assertEquals("BOOM 8", a.words()[1])
        a.menu(R.id.menu_settings)
        val intent = shadowOf(a).nextStartedActivityForResult.intent
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        val screen = settings.supportFragmentManager.fragments.single() as PreferenceFragmentCompat
        screen.findPreference<ListPreference>("HighlightColor")!!.value = "#1976D2"
        // The settings screen's own result, RESULT_OK, makes the screen reload: ScoreType 1
        // rescores BOOM as 4 + 1 + 1 + 3 = 9 and the font becomes 26.
        shadowOf(a).receiveResult(intent, shadowOf(settings).resultCode, null)
        assertEquals("BOOM 9", a.words()[1])
        assertEquals(26f, a.rows()[1].textSize, 0.01f)
        // "#1976D2" is stored as an int with full alpha.
        assertEquals(0xFF1976D2.toInt(), prefs.getInt("HighlightColor", 0))
        // Night mode is process-wide, so the finally block puts it back for later tests.
        try {
            screen.findPreference<ListPreference>("Theme")!!.value = "dark"
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        } finally {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }

    @Test fun firstStartLanguage() {
        val saved = Locale.getDefault()
        try {
            // A Dutch device gets Dutch and a French one falls back to English, stored both as
            // "Language" and as the app locales.
            for ((device, lang) in listOf("nl" to "nl", "fr" to "en")) {
                // Removing the preference makes each start a first start.
                prefs.edit().remove("Language").commit()
                Locale.setDefault(Locale(device))
                startMain()
                assertEquals(lang, prefs.getString("Language", ""))
                assertEquals(lang, AppCompatDelegate.getApplicationLocales().toLanguageTags())
            }
        } finally {
            Locale.setDefault(saved)
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        }
    }

    @Test fun exit() {
        val a = startMain().get()
        // The first back press only warns; the second finishes.
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
        val b = startMain().get()
        b.menu(R.id.menu_exit)
        assertTrue(b.isFinishing)
    }

    @Test fun rotationRestoresStateAndResults() {
        val c = startMain()
        // Size 3 gives the four-letter group: BOOM 8, BOOT 3 + 1 + 1 + 2 = 7, ROOS 2 + 1 + 1 + 2 =
        // 6.
        c.get().search(SearchType.CONTAINING, "OO", 3)
        val state = c.get().run { listOf(words(), status(), edit().text.toString()) }
        assertEquals(listOf("4 letters (3)", "BOOM 8", "BOOT 7", "ROOS 6"), state[0])
        val a = c.recreate().get()
        idle()
        // After recreate the rows, status and search text come back unchanged.
        assertEquals(state, a.run { listOf(words(), status(), edit().text.toString()) })
        a.findViewById<TextView>(R.id.status_text).text = ""
        a.findViewById<TextView>(R.id.btn_search).performClick()
        a.waitFound()
        assertEquals(state[0], a.words())
        // Restored with the result cache gone (the system cleared the cache folder): searched again for the saved size
        a.findViewById<TextView>(R.id.status_text).text = ""
        val saved = Bundle()
        // The state is saved into a bundle and the activity destroyed before the cache file is
        // removed.
        c.pause().saveInstanceState(saved).stop().destroy()
        File(a.cacheDir, "result_cache.txt").delete()
        val b = Robolectric.buildActivity(MainActivity::class.java).setup(saved).get()
        b.waitFound()
        assertEquals(state[0], b.words())
    }

    @Test fun houseAdAndAbout() {
        val ads = RuntimeEnvironment.getApplication().getSharedPreferences("house_ads", Context.MODE_PRIVATE)
        // The first start shows no house ad but stores one in "house_ads" for the next start.
        startMain().pause().stop().destroy()
        assertEquals(null, ShadowDialog.getLatestDialog())
        assertTrue(ads.contains("loaded_ad"))
        val a = startMain().get()
        val ad = latestDialog()
        assertTrue(ad.isShowing)
        assertEquals("Crossword Helper", ad.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        a.menu(R.id.menu_about)
        val about = latestDialog()
        assertTrue(about !== ad && about.isShowing)
        assertEquals(a.getString(R.string.about_text), about.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The store pages and the feedback mail that AppInfo builds
        ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        about.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        about.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        // Started intents are drained until none is left and reversed to match the order of the
        // clicks.
        val started = generateSequence { shadowOf(a).nextStartedActivity }.toList().reversed()
        // The ad's button and the about dialog's negative button open store pages; the neutral one
        // starts a chooser wrapping a send intent with a subject and a single recipient.
        assertEquals(listOf("market://details?id=com.cydaren.crosswordhelper", "market://details?id=${a.packageName}"),
            started.take(2).map { it.dataString })
        val mail = started[2].getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("Feedback for Woordvinder", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
    }
}
