/*
 * Drives an anagram word search screen, from the query field and two spinners through validation,
 * a background engine search and a wrapped result list. A tap on Search, the keyboard search
 * action, a size pick or a search type pick ends in validateQuery, whose non-empty result is
 * handed to runSearch. runSearch clears old results, calls AnagramEngine.search off the main
 * thread, and then refreshes the adapter and status on the UI thread. Sorting, font size, scoring
 * and highlight color live both in fields and in default SharedPreferences; loadPreferences, the
 * options dialog and instance state save and restore keep the two in step. onCreate must run
 * setupViews, which creates the engine, before loadPreferences or any search.
 */
package app.search

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.InputFilter
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat
import androidx.preference.PreferenceManager
import app.context.AppContextHolder
import app.databinding.ActivitySearchBinding
import app.dialog.DialogBuilder
import app.iap.AdsController
import app.iap.AdsHelper
import app.iap.app
import app.iap.cancelable
import app.iap.doAsync
import app.iap.logEvent
import app.iap.message
import app.iap.negativeButton
import app.iap.positiveButton
import app.iap.show
import app.iap.singleChoiceItems
import app.iap.title
import app.iap.toast
import app.iap.uiThread
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.cydaren.anagram.AnagramEngine
import com.cydaren.anagram.DefinitionActivity
import com.cydaren.anagram.GroupSorting
import com.cydaren.anagram.SearchType
import com.cydaren.anagram.WordGames
import com.cydaren.anagram.WordSorting
import com.cydaren.anagram.WordUtil
import com.cydaren.scrabbleexpert.SettingsActivity
import com.cydaren.scrabbleexpert.dutch.R
import com.warkiz.widget.IndicatorSeekBar
import java.util.Locale

abstract class SearchActivity : AppCompatActivity() {

    /**
     * Bundles the views of the options dialog so the OK handler in showSortDialog can read the
     * radio and seek bar choices after the dialog has been built.
     */
    data class DisplayOptions(
        val contentView: View,
        val radioWordSort: RadioGroup,
        val radioLengthSort: RadioGroup,
        val fontSeekBar: IndicatorSeekBar,
        val fontSizeMin: Int,
    )

    /**
     * Created in setupViews; any use before that, such as loadPreferences or onPrepareOptionsMenu,
     * throws until onCreate has run setupViews.
     */
    protected lateinit var engine: AnagramEngine
    private lateinit var adapter: ResultAdapter
    /**
     * Inflated on first access, which happens in setupLanguage's caller onCreate at
     * setContentView, so every later binding use shares the same view tree.
     */
    protected val binding by lazy { ActivitySearchBinding.inflate(layoutInflater) }

    /**
     * Word length passed to the engine: 0 means no length chosen, otherwise the spinner position
     * plus one, as set by sizeListener and onRestoreInstanceState.
     */
    protected var wordSize = 0

    private var wildcardCount = 0
    private var defaultFontSize = 0
    private var rememberZoom = false
    private var wordSorting = 0
    private var lengthSorting = 0
    private var showShopItem = false
    /**
     * Set only after the back press handler finishes the activity; subclasses can read it to skip
     * work once closing has started.
     */
    protected var isClosed = false
    /**
     * Time of the last exit prompt in milliseconds; the initial 0 makes the first back press
     * always show the prompt.
     */
    protected var exitPromptTime = 0L
    /**
     * Subclasses may lower this to cap query length; setupViews clamps the engine's own limit to
     * AnagramEngine.MAX_WORD_SIZE.
     */
    protected var maxWordSize = AnagramEngine.MAX_WORD_SIZE
    /**
     * Upper bound on '?' wildcards per query, checked in validateQuery; subclasses may lower it.
     */
    protected var maxWildcards = 99
    protected var searchType = SearchType.BUILD
    /**
     * Last validated query, reused by searchCurrent so a search runs on the letters that passed
     * validateQuery rather than the raw field text.
     */
    private var searchLetters = ""
    private var language = ""
    private var scoreType = 1
    private var fontSize = 14
    private var lastZoom = 200

    private val searchTypeListener = object : AdapterView.OnItemSelectedListener {

        override fun onItemSelected(adapter: AdapterView<*>, view: View?, pos: Int, id: Long) {
            onSearchTypeSelected(pos)
        }

        override fun onNothingSelected(parent: AdapterView<*>) {}
    }

    private val sizeListener = object : AdapterView.OnItemSelectedListener {

        // ArrayAdapter reports an item's position as its id, so id here equals pos.
        override fun onItemSelected(adapter: AdapterView<*>, view: View?, pos: Int, id: Long) {
            wordSize = id.toInt()
            // Maps spinner position to length: position 0 stays 0 (no length), position 3 becomes
            // 4, so the first entry after 'any' stands for two letters.
            if (wordSize > 0) // If any size is selected
                wordSize += 1

            // Search types that need only a length start a search as soon as a size is picked,
            // through the same click path as the Search button.
            if (searchType.isOnlySizeRequire()) {
                Log.d("Anagram", "onSizeSelected")
                binding.searchHeader.btnSearch.performClick()
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>) {}
    }

    private val searchClickListener = View.OnClickListener {
        // validateQuery shows its own message and returns an empty string on bad input, so nothing
        // else is needed here when the check fails.
        searchLetters = validateQuery()
        if (searchLetters.isNotEmpty()) {
            hideKeyboard()
            searchCurrent()
        }
    }

    private val clearClickListener = View.OnClickListener { binding.searchHeader.edSearch.text.clear() }

    private val wildcardClickListener =
        View.OnClickListener { binding.searchHeader.edSearch.text.insert(binding.searchHeader.edSearch.selectionStart, "?") }


    private val backPressCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // A back press more than five seconds after the last prompt only shows the prompt
            // again; for example presses at 0 s and 3 s exit, while presses at 0 s and 7 s show
            // the prompt twice.
            if (System.currentTimeMillis() - exitPromptTime > 5000) {
                this@SearchActivity.toast(R.string.msg_confirm_exit)
                exitPromptTime = System.currentTimeMillis()
            } else {
                finish()
                // Set after finish so subclasses checking it see the activity as closing from this
                // point on.
                isClosed = true
            }
        }
    }

    /**
     * Called after a search has finished
     */
    protected var onDone = {}


    /**
     * When user finishes from the Setting Screen, this function will synchronize the settings between currently viewing Screen
     */
    private val resultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            Log.d("Anagram", "onActivityResult: $result.resultCode")
            // Only a RESULT_OK return from settings reloads preferences; a cancelled return leaves
            // the display as it was.
            if (result.resultCode == AppCompatActivity.RESULT_OK) {
                val preferencesChanged = loadPreferences()
                Log.d("Anagram", "Display changed : $preferencesChanged, Fon Size : $fontSize")
                // refreshAdapter redraws the list only when a display-affecting setting differs
                // from the stored fields, avoiding a full redraw after settings with no change.
                if (preferencesChanged) {
                    refreshAdapter()
                }
            }
        }

    /**
     * Reacts only to the Theme key; other preference changes are picked up later by
     * loadPreferences.
     */
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
        when (key) {
            "Theme" -> {
                val theme = sharedPreferences.getString("Theme", "light")
                theme?.let { applyTheme(it) }
            }
        }
    }

    /**
     * Ensure that parameters are valid for the search type
     * @return modified string of search letters
     */
    private fun validateQuery(): String {
        // A single space is returned for search types with no query so the isNotEmpty check in
        // searchClickListener still lets the search run.
        if (searchType == SearchType.UNKNOWN)
            return " "

        if (searchType == SearchType.BY_LENGTH && wordSize == 0) {
            val msg = getString(R.string.msg_missing_word_length)
            showStatus(msg)
            return ""
        }

        if (searchType.isNoInputRequire())   // Special Search Type that does not require any input
            return " "

        // Check query string
        var query = binding.searchHeader.edSearch.text.toString().uppercase()
        // Length checks below work on the letters after doubleToSingleLetters, while the
        // maxWordSize check uses the raw field length.
        var lettersOnly = engine.wordList.doubleToSingleLetters(query)
        if (searchType.isOneLetterAllow() && lettersOnly.isEmpty()) {
            val msg = getString(R.string.msg_require_one_letter)
            showStatus(msg)
            return ""
        }
        // Two letters are needed unless the type needs no letters or allows just one; for example
        // 'A' is rejected here for a type that allows neither.
        if (!searchType.isNoLettersRequire() && !searchType.isOneLetterAllow() && lettersOnly.length < 2) {
            val msg = getString(R.string.msg_require_two_letters)
            showStatus(msg)
            return ""
        }

        // Compares the raw typed length with the per-app cap; showWarning may offer an upgrade in
        // the free version instead of a plain status.
        if (binding.searchHeader.edSearch.length() > maxWordSize) {
            val msg = getString(R.string.msg_word_length_limited, maxWordSize)
            showWarning(msg)
            return ""
        }

        // Independent of maxWordSize, this keeps the query within the engine's fixed maximum even
        // when a subclass raises maxWordSize.
        if (lettersOnly.length > AnagramEngine.MAX_WORD_SIZE) {
            val msg = getString(R.string.msg_max_word_length, AnagramEngine.MAX_WORD_SIZE)
            showStatus(msg)
            return ""
        }

        // FORMULA8 needs words of eight letters, so it is refused while the cap is below 8.
        if (maxWordSize < 8 && searchType == SearchType.FORMULA8) {
            val msg = getString(R.string.msg_word_length_limited, maxWordSize)
            showWarning(msg)
            return ""
        }

        // Formula types expect exactly six letters; for example five letters plus nothing else is
        // rejected here.
        if (searchType.isFormula() && lettersOnly.count () != 6) {
            val msg = getString(R.string.msg_require_six_letters)
            showStatus(msg)
            return ""
        }

        // Counts '?' characters as split pieces minus one: 'AB?C?' splits into 'AB', 'C' and an
        // empty tail, 3 pieces, giving 2 wildcards.
        wildcardCount = "\\?".toRegex().split(lettersOnly).count() - 1
        if (wildcardCount > maxWildcards) {
            val msg = getString(R.string.msg_wildcard_limited, maxWildcards)
            showWarning(msg)
            return ""
        }

        // Sort input string when required
        if (searchType.isInputSortAllow())
            // Only types that allow it get their letters reordered, so types where letter order
            // matters keep the order the user typed.
            lettersOnly = WordUtil.sortLetters(lettersOnly)

        return lettersOnly
    }

    /**
     * Load display preferences from settings
     * @return  true if any of the settings has changed
     */
    private fun loadPreferences(): Boolean {
        // Reads the same default preferences that SettingsActivity and showSortDialog write, so
        // all three agree on key names.
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val lang = preferences.getString("Language", "en") ?: "en"
        if (language != lang) {
            language = lang
            // Reports the display language only when it differs from the field, so unchanged loads
            // send no new user property.
            Firebase.analytics.setUserProperty("display_language", language)
        }
        val dictionary = preferences.getString("Dictionary", "")!!
        // Re-applies the saved dictionary each load; a missing key reaches setWordList as an empty
        // name.
        applyWordList(dictionary)
        rememberZoom = preferences.getBoolean("RememberZoom", false)

        // Font size
        val fontSize = getIntPref("FontSize", defaultFontSize)
        // getIntPref parses string preferences and falls back to the current field on a missing or
        // non-numeric value.
        val scoreType = getIntPref("ScoreType", this.scoreType)
        val wordSorting = getIntPref("WordSorting", this.wordSorting)
        val lengthSorting = getIntPref("LengthSorting", this.lengthSorting)
        val highlightColor = preferences.getInt("HighlightColor", ContextCompat.getColor(this, R.color.default_highlight_color))

        Firebase.analytics.setUserProperty("highlight_color", "#" + Integer.toHexString(highlightColor))
        val gameName = WordGames.getName(scoreType)
        Firebase.analytics.setUserProperty("game_type", gameName)

        // The stored sorting index must lie within the enum's values, or this lookup throws an
        // index exception.
        engine.searchResult.setWordSorting(WordSorting.values()[wordSorting])
        engine.searchResult.setGroupSorting(GroupSorting.values()[this.lengthSorting])

        // Any one difference among font size, both sortings, scoring or highlight color marks the
        // display as changed; scoring and color are compared against the engine's current state.
        val changed = fontSize != this.fontSize || wordSorting != this.wordSorting
            || lengthSorting != this.lengthSorting || scoreType != engine.wordGames.getGamesType()
            || highlightColor != engine.searchResult.getHighlightColor()
        // Fields and engine settings are updated only on change, and the return value tells
        // resultLauncher whether to redraw.
        if (changed) {
            this.fontSize = fontSize
            this.wordSorting = wordSorting
            this.lengthSorting = lengthSorting

            engine.wordGames.setGamesType(scoreType)
            engine.searchResult.setGameType(scoreType)
            engine.searchResult.setHighlightColor(highlightColor)
        }
        return changed
    }

    private fun runSearch(type: SearchType, letters: String, wordSize: Int) {
        // Logged before the search starts, so the event is sent even if the search later fails.
        logSearchEvent(type, letters)
        showProgress()

        val startTime = System.currentTimeMillis()
        Log.d("Anagram", "Start search ($type:$letters)")
        // The Search button stays disabled until the UI callback below runs, so a second search
        // cannot start while one is running.
        binding.searchHeader.btnSearch.isEnabled = false
        // Empties the shared result object before the background thread fills it again.
        clearResults()

        doAsync {

            // Stays 0 when the search throws, and the error branch below reports the message
            // instead of a count.
            var count = 0          // Number of words found
            // Starts as an empty string so a blank value means success; the catch block replaces
            // it with the exception message or its text.
            var errorMessage: String? = ""
            try {
                // Runs on a background thread; the engine fills engine.searchResult, which the
                // adapter reads once refreshAdapter runs on the UI thread.
                count = engine.search(this@SearchActivity, type, letters, wordSize)
            } catch (e: Exception) {
                errorMessage = e.message ?: e.toString()
                Log.e("Anagram", "Search error: $errorMessage")
                e.printStackTrace()
            }

            uiThread { activity ->
                if (activity.isDestroyed)
                    return@uiThread // Ignore this event

                refreshAdapter()
                hideProgressBar()

                if (!errorMessage.isNullOrBlank()) {
                    logAndShow(errorMessage.toString(), 'E')
                } else {
                    // Show status
                    val elapsedMillis = System.currentTimeMillis() - startTime
                    // Converts milliseconds to seconds for the summary: 1500 ms elapsed becomes
                    // 1.5.
                    val msg = getString(R.string.msg_found_summary, count, elapsedMillis / 1000F)
                    logAndShow(msg, 'D')
                }
                binding.searchHeader.btnSearch.isEnabled = true
                // Lets subclasses react after every finished search, whether it found words or
                // failed.
                onDone()
            }
        }
    }

    private fun getIntPref(prefName: String, def: Int): Int {
        // Integer settings are stored as strings, so both a non-numeric string and a value stored
        // with another type fall back to def through the catch.
        return try {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            val str = prefs.getString(prefName, def.toString())
            str?.toInt() ?: def
        } catch (ex: Exception) {
            def
        }
    }

    private fun getRadioIndex(radGroup: RadioGroup): Int {
        val id = radGroup.checkedRadioButtonId
        // Returns the checked button's position among the group's children, the same order that
        // checkRadio uses when setting the choice.
        return radGroup.indexOfChild(radGroup.findViewById(id))
    }

    private fun hideKeyboard() {
        val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.searchHeader.edSearch.windowToken, 0)
    }

    private fun setupViews() {
        setSupportActionBar(binding.appBar.toolbar)
        supportActionBar?.setTitle(com.cydaren.ads.R.string.app_name)
        supportActionBar?.setLogo(R.mipmap.ic_launcher)
        // The engine must exist before setupResultList, which hands engine.searchResult to the
        // adapter.
        engine = AnagramEngine.invoke(this)

        // Keeps the engine's limit at or below its fixed maximum even when a subclass sets a
        // larger maxWordSize.
        if (maxWordSize > AnagramEngine.MAX_WORD_SIZE)
            engine.maxWordSize = AnagramEngine.MAX_WORD_SIZE
        else
            engine.maxWordSize = maxWordSize

        setupResultList()

        binding.searchHeader.btnSearch.setOnClickListener(searchClickListener)
        binding.searchHeader.btnClear.setOnClickListener(clearClickListener)
        binding.searchHeader.btnWildcard.setOnClickListener(wildcardClickListener)

        // The scoring default comes from a string resource and must parse as an integer, or this
        // throws during setup.
        scoreType = getString(R.string.default_scoring).toInt()
        defaultFontSize = resources.getInteger(R.integer.default_font_size)

        // Appends to the existing filters instead of replacing them, so any filters set in the
        // layout stay active.
        binding.searchHeader.edSearch.filters += InputFilter.AllCaps()
        binding.searchHeader.edSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                binding.searchHeader.btnSearch.performClick()
                true
            }
            else {
                false
            }
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Restores the default search mode saved in preferences; SearchType.fromId decides what an
        // empty value becomes.
        searchType = SearchType.fromId(prefs.getString("DefaultSearchMode", ""))
        // Set data source for the type combo
        val arrType = resources.getStringArray(R.array.search_type)
        val searchTypeAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, arrType)
        searchTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.searchHeader.spnSearchType.setAdapter(searchTypeAdapter)
        // The listener is removed while the saved type is selected; onSearchTypeSelected also does
        // nothing when the position already matches searchType, so setup starts no search.
        binding.searchHeader.spnSearchType.setOnItemSelectedListener(null)
        binding.searchHeader.spnSearchType.setSelection(searchType.getResourcePosition())
        binding.searchHeader.spnSearchType.setOnItemSelectedListener(searchTypeListener)
        // Max Word Size
        val wordSizeOptions = if (app.versionType == 1) {
            resources.getStringArray(R.array.search_length_pro)
        } else {
            resources.getStringArray(R.array.search_length_free)
        }
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, wordSizeOptions)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.searchHeader.spnSearchSize.setAdapter(adapter)
        binding.searchHeader.spnSearchSize.setOnItemSelectedListener(sizeListener)

        binding.statusText.setText("")

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val dictionary = preferences.getString("Dictionary", "")
        // With no dictionary chosen yet, a single list is used directly; otherwise a picker opens
        // that cannot be cancelled, so the user must choose.
        if (dictionary.isNullOrBlank()) {
            if (engine.wordListCount == 1) { // If there is only one word list, select it
                engine.wordList = engine.defaultWordList
            } else {
                showDictionaryPicker(false)  // Show list of dictionaries
            }
        }
    }

    /**
     * Check preferred language and set app's locale to it.
     */
    private fun setupLanguage() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // The non-null assertion holds because a default is supplied; a blank value means no
        // language has been chosen yet.
        language = preferences.getString("Language", "")!!

        val defLang = Locale.getDefault().language
        // Takes the first two characters of the system language code to compare with the entries
        // in language_codes.
        val defLang2 = defLang.substring(0, 2) // Only 2 character

        // If not selected before
        if (language.isBlank()) {
            // Make sure default language is available
            val availableLanguages = resources.getStringArray(R.array.language_codes)
            language = if (availableLanguages.contains(defLang2))
                defLang2
            else
                "en"

            // Write back to the settings
            preferences.edit().putString("Language", language).apply()
        }

        // Runs before super.onCreate in onCreate, so the chosen locale is set before the
        // activity's views are created.
        applyLocale(language)

        Firebase.analytics.setUserProperty("display_language", language)
        Firebase.analytics.setUserProperty("disp_sys_language", "$language/$defLang2")
    }

    /**
     * Initialize Firebase Remote Config
     */
    private fun initRemoteConfig() {
        try {
            val remoteConfig = Firebase.remoteConfig
            val configSettings = remoteConfigSettings {
                // Limits Remote Config fetches to one per hour; fetchAndActivate below starts a
                // fetch and does not wait for it.
                minimumFetchIntervalInSeconds = 60 * 60 // Fetch maximum once per hour
                Log.d("Anagram", "Min fetch interval: $minimumFetchIntervalInSeconds")
            }

            remoteConfig.setConfigSettingsAsync(configSettings)
            // The word_api_url and word_api_key read in openDefinitionScreen come from the values
            // activated here.
            remoteConfig.fetchAndActivate()
        } catch (ex: Exception) {
            Log.w("Anagram", "Initialize Firebase Remote Config failed.")
            ex.printStackTrace()
        }
    }

    private fun logSearchEvent(type: SearchType, letters: String) {
        val searchBundle = Bundle()
        // Records the active word list name with the search type and letters as one analytics
        // search event.
        searchBundle.putString("content_type", engine.wordList.name)
        searchBundle.putString("item_id", type.toString())
        searchBundle.putString("searchLetters", letters)
        logEvent("search", searchBundle)
    }

    private fun checkRadio(radGroup: RadioGroup, index: Int) {
        // The index must be a valid child position and the child must be a RadioButton, or the
        // cast throws.
        val radio = radGroup.getChildAt(index) as RadioButton
        radio.isChecked = true
    }

    private fun showDictionaryPicker(isToggle: Boolean) {
        // Default -1 shows the list with nothing selected, which is the case on first launch.
        var defIndex = -1 // No default selection
        if (isToggle) {
            defIndex = engine.wordList.id
        }

        val ctx = this
        DialogBuilder(ctx).show {
            // Opened from the menu the picker can be dismissed and starts on the current list;
            // opened from setupViews it cannot be dismissed.
            cancelable(isToggle)
            title(R.string.dlg_title_select_dict)
            singleChoiceItems(engine.wordLists.descriptionArray, defIndex) { dialog, index ->
                Log.d("Anagram", "Selected: $index")
                // Saves the choice under Dictionary so loadPreferences and later launches apply
                // the same word list.
                val wordList = engine.wordLists[index]
                val preferences = PreferenceManager.getDefaultSharedPreferences(ctx)
                preferences.edit()
                    .putString("Dictionary", wordList.name)
                    .apply()
                applyWordList(wordList.name)
                dialog.dismiss()
            }
        }

    }

    private fun applyWordList(wordListName: String?) {
        // A null name, as from a missing saved state entry, is passed on as an empty string.
        engine.setWordList(wordListName ?: "")
        // Display word list description
        supportActionBar?.setSubtitle(engine.wordList.caption)
        Firebase.analytics.setUserProperty("active_word_list", wordListName)
    }

    private fun applyTheme(theme: String) {
        // Any value other than 'dark' turns night mode off.
        AppCompatDelegate.setDefaultNightMode(if (theme == "dark") AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)
    }

    /**
     * Changing current locale of the app
     */
    private fun applyLocale(code: String) {
        val appLocale = LocaleListCompat.forLanguageTags(code)
        AppCompatDelegate.setApplicationLocales(appLocale)
    }

    private fun setupResultList() {
        adapter = ResultAdapter(engine.searchResult)
        // Stable ids let the RecyclerView keep item views across the full refreshes done with
        // notifyDataSetChanged.
        adapter.setHasStableIds(true)
        // Flexbox rows with wrapping lay the result words out side by side, starting a new row
        // when a line is full.
        val flexboxLayoutManager = FlexboxLayoutManager(this).apply {
            setFlexDirection(FlexDirection.ROW)
            setFlexWrap(FlexWrap.WRAP)
            setJustifyContent(JustifyContent.FLEX_START)
        }

        binding.resultList.recyclerView.layoutManager = flexboxLayoutManager
        binding.resultList.recyclerView.adapter = adapter

        // Fixed size tells the RecyclerView that item changes do not resize the list itself.
        binding.resultList.recyclerView.setHasFixedSize(true)
        val cacheSize = resources.getInteger(R.integer.list_cache_size)
        binding.resultList.recyclerView.setItemViewCacheSize(cacheSize)
        // Tapping a word opens its definition through openDefinitionScreen.
        adapter.setOnWordClickListener { word -> openDefinitionScreen(word) }
    }

    private fun createOptionsView(): DisplayOptions {
        val factory = LayoutInflater.from(this)
        val view = factory.inflate(R.layout.dialog_result_options, null)
        val radioWordSort = view.findViewById<RadioGroup>(R.id.rg_word_sort)
        val radioLengthSort = view.findViewById<RadioGroup>(R.id.rg_length_sort)
        val fontSizeSeekBar = view.findViewById<IndicatorSeekBar>(R.id.font_seekbar)
        val sizes = resources.getStringArray(R.array.font_sizes)
        // The first and last entries of font_sizes set the seek bar's range, so the array must be
        // ordered from smallest to largest.
        val fontSizeMin = sizes[0].toInt()
        val fontSizeMax = sizes[sizes.size - 1].toInt()
        // Preselects the radio buttons from the current sorting indices, which are the same
        // positions getRadioIndex reads back on OK.
        checkRadio(radioWordSort, wordSorting)
        checkRadio(radioLengthSort, lengthSorting)
        fontSizeSeekBar.setMin(fontSizeMin.toFloat())
        fontSizeSeekBar.setMax(fontSizeMax.toFloat())
        fontSizeSeekBar.setProgress(fontSize.toFloat())
        return DisplayOptions(view, radioWordSort, radioLengthSort, fontSizeSeekBar, fontSizeMin)
    }

    private fun showSortDialog() {
        val opt = createOptionsView()
        DialogBuilder(this).show {
            title(R.string.dlg_title_result_options)
            setView(opt.contentView)
            cancelable(true)
            positiveButton(com.cydaren.ads.R.string.btn_ok) { dialog ->
                val newWordSorting = getRadioIndex(opt.radioWordSort)
                val newLengthSorting = getRadioIndex(opt.radioLengthSort)
                val newFontSize = opt.fontSeekBar.getProgress()
                // Saves and redraws only when at least one of the three settings changed.
                if (newWordSorting != wordSorting || newLengthSorting != lengthSorting || newFontSize != fontSize) {
                    wordSorting = newWordSorting
                    lengthSorting = newLengthSorting
                    fontSize = newFontSize
                    val prefs = PreferenceManager.getDefaultSharedPreferences(this@SearchActivity)
                    // Written as strings because getIntPref reads these keys as strings when
                    // loadPreferences runs.
                    prefs.edit()
                        .putString("WordSorting", wordSorting.toString())
                        .putString("LengthSorting", lengthSorting.toString())
                        .putString("FontSize", fontSize.toString())
                        .apply()
                    refreshAdapter()
                }
                dialog.dismiss()
            }
        }

    }

    protected open fun showWarning(msg: String) {
        // In the free version the limit message comes with an offer to buy the pro version;
        // otherwise it is shown as plain status.
        if (app.isFreeVersion()) {
            DialogBuilder(this).show {
                message(msg)
                negativeButton(com.cydaren.ads.R.string.btn_ok)
                positiveButton(R.string.btn_buy_pro) { dialog ->
                    this@SearchActivity.app.buyPro()
                    dialog.dismiss()
                }
            }

        } else {
            showStatus(msg)
        }
    }

    private fun showStatus(s: String) {
        // Sets the status line and also shows a toast with the same text.
        binding.statusText.setText(s)
        toast(s)
    }

    protected fun logAndShow(msg: String, level: Char) {
        // Only D, E, I, V and W are logged, in either case; any other level is still shown to the
        // user but not logged.
        when (level.uppercaseChar()) {
            'D' -> Log.d("Anagram", msg)
            'E' -> Log.e("Anagram", msg)
            'I' -> Log.i("Anagram", msg)
            'V' -> Log.v("Anagram", msg)
            'W' -> Log.w("Anagram", msg)
        }
        showStatus(msg)
    }

    private fun showProgress() {
        // Paired with hideProgressBar, which uses INVISIBLE so the header layout keeps its size.
        binding.searchHeader.progressBar.visibility = View.VISIBLE
    }

    private fun hideProgressBar() {
        binding.searchHeader.progressBar.visibility = View.INVISIBLE
    }

    private var lastSearch = ""
    private fun clearResults() {
        lastSearch = ""
        engine.searchResult.clear()
        binding.statusText.setText("")
        // The adapter is told right away so the old words vanish before the new search fills the
        // result again.
        adapter.notifyDataSetChanged()
    }

    private fun refreshAdapter() {
        // Pushes the current sorting and font size into the adapter before a full redraw; the
        // sorting indices are converted through invoke.
        adapter.setGroupSorting(GroupSorting.invoke(lengthSorting))
        adapter.setWordSorting(WordSorting.invoke(wordSorting))
        adapter.setFontSize(fontSize)
        adapter.notifyDataSetChanged()
    }

    private fun searchCurrent() {
        runSearch(searchType, searchLetters, wordSize)
    }

    private fun openDefinitionScreen(word: String) {
        val intent = Intent(this, DefinitionActivity::class.java)
        intent.putExtra("word", word)
        intent.putExtra("scrabble_mode", true)
        // Remote Config values are copied into DefinitionActivity's shared fields before it
        // starts, so it uses the latest fetched values.
        DefinitionActivity.word_api_url = Firebase.remoteConfig.getString("word_api_url")
        DefinitionActivity.word_api_key = Firebase.remoteConfig.getString("word_api_key")
        startActivity(intent)
    }

    private fun showAdIfAvailable() {
        val adsController = AdsController.getInstance(this)
        // Shows a ready ad at once; when none is ready, loads ads instead of showing anything.
        if (adsController.isAdAvailable()) {
            adsController.getAdDialog().show()
        } else {
            AdsHelper.loadAds(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set first so code using the shared application context works during the rest of
        // onCreate.
        AppContextHolder.context = applicationContext
        // The locale is applied before super.onCreate so the activity is created with the chosen
        // language.
        setupLanguage()
        super.onCreate(savedInstanceState)
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        applyTheme(preferences.getString("Theme", "light")!!)
        preferences.registerOnSharedPreferenceChangeListener(prefListener)

        onBackPressedDispatcher.addCallback(this, backPressCallback)
        // setContentView comes before setupViews, which configures views inside the inflated
        // binding.
        setContentView(binding.root)
        initRemoteConfig()
        // setupViews must run before loadPreferences because loadPreferences uses the engine
        // created there.
        setupViews()
        loadPreferences()
        showAdIfAvailable()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        val inflater = menuInflater
        inflater.inflate(R.menu.optionmenu, menu)
        return true
    }

    override fun onDestroy() {
        // Removes the listener registered in onCreate so the preferences stop calling into this
        // destroyed activity.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(prefListener)
        hideProgressBar()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_sort -> showSortDialog()
            R.id.menu_dictionary -> showDictionaryPicker(true)
            R.id.menu_settings -> {
                val intent = Intent(this, SettingsActivity::class.java)
                // Settings opens through resultLauncher so its return triggers loadPreferences and
                // a possible redraw.
                resultLauncher.launch(intent)
                return true
            }

            R.id.menu_buy_pro -> app.buyPro()
            R.id.menu_exit -> finish()
            R.id.menu_about -> AdsController.getInstance(this).getAboutDialog().show()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Show or hide menu items before the menu is displayed
     * @param menu used to show / hide menu items
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        // The buy option shows only in the free version, and the dictionary option only when the
        // engine has more than one word list.
        menu.findItem(R.id.menu_buy_pro).isVisible = app.isFreeVersion()
        menu.findItem(R.id.menu_shop_scrabble).isVisible = showShopItem
        menu.findItem(R.id.menu_dictionary).isVisible = engine.wordListCount > 1
        return true
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        try {
            Log.d("Anagram", "onRestoreInstanceState - START")
            // Restores the word list first so the cached results and later searches use the same
            // dictionary as before.
            applyWordList(savedInstanceState.getString("Dictionary"))
            val searchTypePosition = savedInstanceState.getInt("SearchType")
            searchType = SearchType.fromResourcePosition(searchTypePosition)
            // Listeners are removed while the saved positions are set and then put back.
            binding.searchHeader.spnSearchType.setOnItemSelectedListener(null)
            binding.searchHeader.spnSearchType.setSelection(searchTypePosition)
            binding.searchHeader.spnSearchType.setOnItemSelectedListener(searchTypeListener)
            wordSize = savedInstanceState.getInt("WordSize")
            binding.searchHeader.spnSearchSize.setOnItemSelectedListener(null)
            binding.searchHeader.spnSearchSize.setSelection(wordSize)
            if (wordSize > 0) wordSize += 1 // The saved spinner position as a length, as sizeListener gives it
            binding.searchHeader.spnSearchSize.setOnItemSelectedListener(sizeListener)
            wildcardCount = savedInstanceState.getInt("WildcardCount")
            binding.searchHeader.edSearch.setText(savedInstanceState.getString("SearchText"))
            binding.statusText.setText(savedInstanceState.getString("Status"))
            fontSize = savedInstanceState.getInt("FontSize")
            lastZoom = savedInstanceState.getInt("LastZoom")
            engine.wordGames.setGamesType(savedInstanceState.getInt("ScoreType"))
            rememberZoom = savedInstanceState.getBoolean("RememberZoom")
            wordSorting = savedInstanceState.getInt("WordSorting")
            lengthSorting = savedInstanceState.getInt("LengthSorting")
            val highlightColor = savedInstanceState.getInt("HighlightColor")
            engine.searchResult.setHighlightColor(highlightColor)

            // Saved sorting indices must be in range for the enum values or this lookup throws,
            // and the catch below ends the restore.
            engine.searchResult.setWordSorting(WordSorting.values()[wordSorting])
            engine.searchResult.setGroupSorting(GroupSorting.values()[lengthSorting])
            engine.searchResult.setGameType(engine.wordGames.getGamesType())
            // If the cached results cannot be loaded, the search runs again with the restored text
            // passed through validateQuery, as a tap on Search does.
            engine.searchResult.loadResultCache(this) { success ->
                Log.d("Anagram", "Success = $success")
                if (success) {
                    refreshAdapter()
                } else { // Failed to load
                    // If the cache cannot be loaded, the search runs again so the screen shows
                    // results.
                    runSearch(searchType, validateQuery(), wordSize)
                }
            }
            Log.d("Anagram", "onRestoreInstanceState - END")
        } catch (ex: Exception) {
            Log.e("Anagram", "RestoreInstanceState: " + ex.message)
        }
    }

    /**
     * Save current settings and search results
     */
    override fun onSaveInstanceState(outState: Bundle) {
        try {
            outState.putString("Dictionary", engine.wordList.name)
            // Saves spinner positions, not derived values; onRestoreInstanceState turns the size
            // position back into a length.
            outState.putInt("SearchType", binding.searchHeader.spnSearchType.selectedItemPosition)
            outState.putInt("WordSize", binding.searchHeader.spnSearchSize.selectedItemPosition)
            outState.putInt("WildcardCount", wildcardCount)
            outState.putString("SearchText", binding.searchHeader.edSearch.text.toString())
            outState.putString("Status", binding.statusText.text.toString())
            outState.putInt("FontSize", fontSize)
            outState.putBoolean("RememberZoom", rememberZoom)
            outState.putInt("LastZoom", lastZoom)
            outState.putInt("ScoreType", engine.wordGames.getGamesType())
            outState.putInt("WordSorting", wordSorting)
            outState.putInt("LengthSorting", lengthSorting)
            outState.putInt("HighlightColor", engine.searchResult.getHighlightColor())

            // Writes the current results to a cache that onRestoreInstanceState loads through
            // loadResultCache.
            engine.searchResult.saveResultCache(this)
            Log.d("Anagram", "onSaveInstanceState (" + outState.size() + ")")
            // super is called inside the try, so a failure above also skips the framework's own
            // state saving.
            super.onSaveInstanceState(outState)
        } catch (ex: Exception) {
            Log.e("Anagram", "SaveInstanceState: " + ex.message)
        }
    }

    /**
     * Function for populating Maximum size selection box
     */
    protected fun setAvailableSizes(sizes: Array<String?>) {
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, sizes)
        Log.d("Anagram", "setAvailableWordSizes(" + adapter.getCount() + ")")
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val spinner = binding.searchHeader.spnSearchSize
        // Keeps the earlier selection when it still fits: position 7 with a new list of 5 entries
        // becomes 4.
        val pos = minOf(spinner.selectedItemPosition, sizes.size - 1)
        spinner.setAdapter(adapter)
        spinner.setSelection(pos)
        spinner.setBackgroundResource(R.drawable.dropdown_box)
    }

    /**
     * Handle condition after a new search type is selected from the combo
     * @param srcIndex index of selected item
     */
    fun onSearchTypeSelected(srcIndex: Int) {
        // Acts only when the picked position differs from the current type, so selecting the same
        // type again does nothing.
        if (searchType.getResourcePosition() != srcIndex) {

            this.searchType = SearchType.fromResourcePosition(srcIndex) // Only when changed

            if (searchType.isNoLettersRequire())
                // Types that need no letters start with an empty query field.
                binding.searchHeader.edSearch.setText("")

            if (searchType.isNoSizeRequire()) {
                // Position 0 is the no-length entry, which sizeListener turns into wordSize 0.
                binding.searchHeader.spnSearchSize.setSelection(0)   // Select none
            }

            // Special search type that does not require any input, then auto search
            if (searchType.isNoInputRequire()) {
                // Types needing no input search at once through the Search button, whose
                // validateQuery returns a single space for them.
                binding.searchHeader.btnSearch.performClick()
            }
        }
    }
}
