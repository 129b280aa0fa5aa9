/*
 * Finds words in a dictionary that is stored in one file per word length, and builds ids for
 * search results. search() stores the context and requested size, resets the shared searchResult,
 * then sends each SearchType to a private routine. That routine streams words of the chosen
 * lengths through wordReader and adds matches, sometimes with a position flag, to searchResult,
 * returning how many matched. searchContext must be set by search, checkWord or checkWords before
 * any reader opens, because wordReader requires it to be non-null.
 */
package com.cydaren.anagram

import android.content.Context
import android.util.Log
import androidx.preference.PreferenceManager
import app.iap.SingletonHolder
import java.io.IOException
import java.io.PrintWriter
import java.util.Locale

/**
 * The constructor is private, so instances come through the companion's SingletonHolder with a
 * Context argument.
 */
class AnagramEngine private constructor(context: Context) {
    init {
        // Init blocks and property initializers run in declaration order, so SearchType is
        // initialized before wordLists is built.
        SearchType.initialize(context)
    }

    val wordLists = WordListManager(context)
    /**
     * Assigning this property also stores the choice in wordLists.selected, so the manager and the
     * engine agree on the active list.
     */
    var wordList: WordList = wordLists.default
        get() = field ?: wordLists.default
        set(value) { field = value; wordLists.selected = value }

    val searchResult = SearchResult(this)
    /**
     * The game language comes from the default list at construction and is not changed when
     * wordList is reassigned here.
     */
    val wordGames = WordGames(wordLists.default.language)

    private var searchContext: Context? = null
    /**
     * 0 means no fixed length, so getSizes returns a range of lengths. Any other value limits
     * length-range searches to exactly that length.
     */
    private var inputSize: Int = 0

    var maxWordSize = MAX_WORD_SIZE

    val defaultWordList: WordList
        get() = wordLists.default

    val wordListCount: Int
        get() = wordLists.count()

    fun logWord(bytes: ByteArray) {
        Log.d(TAG, "${WordUtil.toCharArray(bytes).contentToString()} ${bytes.contentToString()}" )
    }

    fun setWordList(name: String?) {
        // A null or unknown name leaves the current list selected.
        wordList = wordLists.find(name ?: "") ?: wordList
    }

    /**
     * Writes one word per line. An IOException, including a file that cannot be opened, is
     * reported on stderr and rethrown to the caller.
     */
    fun saveWords(words: ArrayList<String>, fileName: String) {
        try {
            val writer = PrintWriter(fileName)
            words.forEach { writer.println(it) }
            writer.close()
        } catch (e: IOException) {
            System.err.println("Error opening file.")
            throw e
        }
    }

    // Store the current word list version when it differs from the saved one
    init {
        // This block comes after the property declarations, so wordLists is already built when its
        // version is compared.
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        val version = pref.getInt("WordListVersion", 0)
        if (version != wordLists.version)
            pref.edit().putInt("WordListVersion", wordLists.version).apply()
    }

    fun search(context: Context, searchType: SearchType, letters: String, size: Int): Int {
        this.searchContext = context
        this.inputSize = size

        // The result is reset before any routine runs, so matches from an earlier search are not
        // mixed in.
        searchResult.initialize(searchType, letters, size, wordGames.getGamesType())

        val count = when (searchType) {
            SearchType.ANAGRAM -> searchAnagram(letters)
            SearchType.PATTERN -> searchPattern(letters)
            SearchType.PREFIX -> searchPrefix(letters)
            SearchType.SUFFIX -> searchSuffix(letters)
            SearchType.CONTAINING -> searchContaining(letters, size)
            SearchType.LETTER2 -> browseWords(2)
            SearchType.LETTER3 -> browseWords(3)
            SearchType.BY_LENGTH -> browseWords(size)
            SearchType.BUILD -> buildWords(letters)
            // Adding one "?" makes the anagram search look at words one letter longer than the
            // given letters. FORMULA8 adds two.
            SearchType.FORMULA7 -> searchAnagram("?$letters")
            SearchType.FORMULA8 -> searchAnagram("??$letters")
            SearchType.Q_NO_U -> searchQwithoutU()
            SearchType.CONTAIN_LETTERS -> searchContainLetters(letters)
            SearchType.VOWEL_HEAVY -> searchVowelHeavy()
            SearchType.NO_VOWEL -> searchNoVowel()
            else -> 0
        }

        return count
    }

    /**
     * The local helper leaves out the word segment for blank input, giving for example "QnoU-0"
     * instead of "QnoU--0".
     */
    fun getSearchId(searchType: SearchType, letters: String, size: Int): String {
        fun getId(actionName: String, word: String, size: Int): String =
            if (word.isBlank()) "$actionName-$size" else "$actionName-$word-$size"

        // Sorting lets inputs with the same letters in a different order share one id when the
        // type allows it.
        val word = if (searchType.isInputSortAllow())
            WordUtil.sortLetters(letters) else letters

        val key = when (searchType) {
            SearchType.ANAGRAM -> getId("anagram", word, 0)
            SearchType.PATTERN -> getId("pattern", word, 0)
            SearchType.PREFIX -> getId("prefix", word, size)
            SearchType.SUFFIX -> getId("suffix", word, size)
            SearchType.CONTAINING -> getId("containing", word, size)
            SearchType.LETTER2 -> "2letters"
            SearchType.LETTER3 -> "3letters"
            SearchType.BY_LENGTH -> "${size}letters"
            SearchType.BUILD -> getId("build", word, size)
            SearchType.FORMULA7 -> getId("formula7", word, 0)
            SearchType.FORMULA8 -> getId("formula8", word, 0)
            SearchType.Q_NO_U -> getId("QnoU", "", size)
            SearchType.CONTAIN_LETTERS -> getId("contain_letters", word, size)
            SearchType.VOWEL_HEAVY -> getId("vowel_heavy", "", size)
            SearchType.NO_VOWEL -> getId("vowel_non", "", size)
            else -> ""
        }

        // The full id has the form "<list>-<game>-<key>". For example, PREFIX with unsorted "pre"
        // and size 5 gives "<list>-<game>-prefix-pre-5". Unsupported types return an empty string.
        return if (key.isNotEmpty()) "${wordList.name}-${wordGames.getGameType().name}-${key}" else ""
    }

    fun checkWord(context: Context, input: String): Boolean {
        this.searchContext = context

        if (input.isNotEmpty()) {
            // Only the file for the input's byte length is read, so every candidate already has
            // the same size.
            val bytes = wordList.getAsciiBytes(input)

            // use closes the reader even when the loop returns early on a match.
            wordReader(bytes.size).use { reader ->
                while (true) {
                    val w = reader.read() ?: break
                    if (bytes.contentEquals(w))
                        return true
                }
            }
        }

        return false
    }

    fun checkWords(context: Context, inputs: List<String>): Boolean {
        this.searchContext = context

        // found stays false when the list is empty or every input is empty. The result is true
        // only if at least one non-empty input was checked and all were found.
        var found = false

        // Every non-empty input has to be found in the word list
        for (word in inputs) {
            if (word.isNotEmpty()) {
                val bytes = wordList.getAsciiBytes(word)
                found = false

                wordReader(bytes.size).use { reader ->
                    while (!found) {
                        val w = reader.read() ?: break
                        found = bytes.contentEquals(w)
                    }
                }

                if (!found) return false
            }
        }

        return found
    }

    private fun readWords(size: Int, action: (CharArray) -> Unit): Int {
        return readWords(size..size, action)
    }

    /**
     * Counts every word read, not only matches, and hands each one to action as a CharArray.
     */
    private fun readWords(lengths: IntRange, action: (CharArray) -> Unit): Int {
        var count = 0

        for (len in lengths) {
            wordReader(len).use {
                it.forEach { word ->
                    count++
                    action(WordUtil.toCharArray(word))
                }
            }
        }

        return count
    }

    /**
     * Like readWords, but passes the raw bytes from the reader without converting them.
     */
    private fun readRawWords(size: Int, action: (ByteArray) -> Unit): Int {
        var count = 0

        wordReader(size).use {
            it.forEach { word ->
                count++
                action(word)
            }
        }

        return count
    }

    private fun filterWords(size: Int, predicate: (ByteArray) -> Boolean): Int {
        return filterWords(size..size, predicate)
    }

    /**
     * Only words that pass the predicate are counted and converted into searchResult.
     */
    private fun filterWords(lengths: IntRange, predicate: (ByteArray) -> Boolean): Int {
        var count = 0

        for (len in lengths) {
            wordReader(len).use {
                it.forEach { word ->
                    if (predicate(word)) {
                        count++
                        searchResult.add(WordUtil.toCharArray(word))
                    }
                }
            }
        }

        return count
    }

    private fun filterWordsWithFlag(size: Int, predicate: (ByteArray) -> Int): Int {
        return filterWordsWithFlag(size..size, predicate)
    }

    /**
     * A predicate result of -1 rejects the word. Any other value is stored with the word as its
     * highlight flag.
     */
    private fun filterWordsWithFlag(lengths: IntRange, predicate: (ByteArray) -> Int): Int {
        var count = 0

        for (len in lengths) {
            wordReader(len).use {
                it.forEach { word ->
                    val flag = predicate(word)
                    if (flag != -1) {
                        count++
                        searchResult.add(WordUtil.toCharArray(word), flag)
                    }
                }
            }
        }

        return count
    }

    /**
     * The stream comes from the list file for this length. The mask is taken from the currently
     * selected wordList.
     */
    private fun wordReader(length: Int): WordReader {
        val inputStream = wordLists.loadWordList(searchContext!!, length)
        val mask = wordList.getMask()

        return WordReader(inputStream!!, length, mask)
    }

    private fun getAllSizes(): IntRange {
        return getSizes(MIN_WORD_SIZE, maxWordSize)
    }

    /**
     * For example, with inputSize 0, a prefix of length 3 gives 3..15 and a minSize of 1 is raised
     * to 2. With inputSize 5 the range is always 5..5. If minSize is larger than maxSize, the
     * range is empty and nothing is read.
     */
    private fun getSizes(minSize: Int = MIN_WORD_SIZE, maxSize: Int = maxWordSize): IntRange {
        return if (inputSize == 0) {
            (minSize.coerceAtLeast(MIN_WORD_SIZE)..maxSize)
        } else {
            (inputSize..inputSize)
        }
    }

    private fun browseWords(length: Int): Int {
        return readWords(length) { word -> searchResult.add(word) }
    }

    private fun buildWords(letters: String): Int {
        if (letters.isBlank()) return 0
        val input = wordList.getAsciiBytes(letters)

        // Any "?" switches to flagged matching, so the positions filled by unknown letters can be
        // recorded.
        val hasUnknown = letters.contains("?")

        // Built words use a subset of the letters, so lengths stop at the input size. For example,
        // "CATS" with no size searches lengths 2..4.
        return if(hasUnknown) filterWordsWithFlag(getSizes(MIN_WORD_SIZE, input.size))
            { word -> WordUtil.matchWordBuild(input, word) }
        else filterWords(getSizes(MIN_WORD_SIZE, input.size))
            { word -> WordUtil.isBuildFrom(input, word) }
    }

    private fun searchAnagram(letters: String): Int {
        val input = wordList.getAsciiBytes(letters)

        // Only words exactly as long as the input, counting wildcards, are checked.
        return filterWordsWithFlag(input.size) { word -> WordUtil.matchAnagram(input, word) }
    }

    private fun searchPattern(pattern: String): Int {
        val input = wordList.getAsciiBytes(pattern)

        var wildcardFlag = 0

        // Each wildcard index is recorded in wildcardFlag. Patterns with no wildcards take the
        // plain filter with no flag.
        for (idx in input.indices)
            if (input[idx] == WordUtil.WILDCARD)
                wildcardFlag = WordUtil.setWordFlag(wildcardFlag, idx)

        return if (wildcardFlag == 0)
            filterWords(input.size) { word -> WordUtil.matchPattern(input, word) }
        else
            filterWordsWithFlag(input.size) { word ->
                if (WordUtil.matchPattern(input, word)) wildcardFlag else -1
            }
    }

    private fun searchPrefix(pattern: String): Int {
        if (pattern.isBlank()) return 0

        val input = wordList.getAsciiBytes(pattern)
        // The flag covers input positions 0 to size-1. For "pre" that is getWordFlag(0, 2), the
        // same for every matching word.
        val flag = WordUtil.getWordFlag(0, input.size - 1)

        return filterWordsWithFlag(getSizes(input.size, maxWordSize))
            { word -> if (WordUtil.matchPrefix(input, word)) flag else -1 }
    }

    private fun searchSuffix(pattern: String): Int {
        if (pattern.isBlank()) return 0

        val input = wordList.getAsciiBytes(pattern)

        // The flag covers the last input.size positions. For example, a 6-letter word ending in a
        // 3-letter suffix is flagged over positions 3..5.
        return filterWordsWithFlag(getSizes(input.size, maxWordSize))
        { word -> if (WordUtil.matchSuffix(input, word)) WordUtil.getWordFlag(word.size - input.size, word.size - 1) else -1 }
    }

    private fun searchContaining(letters: String, size: Int): Int {
        val input = wordList.getAsciiBytes(letters)

        return filterWordsWithFlag(getSizes(input.size))
        { word ->
            val pos = WordUtil.matchContaining(input, word)
            // matchContaining returns the start position, or -1 for no match. For example, "ab"
            // found at 2 is flagged over positions 2..3.
            if (pos > -1) WordUtil.getWordFlag(pos, input.size + pos - 1) else -1
        }
    }

    private fun searchContainLetters(letters: String): Int {
        val input = wordList.getAsciiBytes(letters)

        // containLetters decides both the match and the flag, and its -1 rejects the word.
        return filterWordsWithFlag(getSizes(input.size))
        { word -> WordUtil.containLetters(word, input) }
    }

    private fun searchQwithoutU(): Int {
        return filterWords(getAllSizes()) { word -> WordUtil.isQwithoutU(word) }
    }

    private fun searchNoVowel(): Int {
        return filterWords(getAllSizes()) { word -> WordUtil.getVowelCount(word) == 0 }
    }

    private fun searchVowelHeavy(): Int {
        // With a 0.7 threshold, a 5-letter word needs 4 vowels: 3/5 = 0.6 fails and 4/5 = 0.8
        // passes.
        val vowelPercent = 70.0 / 100.0

        //จำนวน กลุ่มของเสียง สระ
        return filterWords(getAllSizes())
            { word -> WordUtil.getVowelCount(word).toDouble() / word.size >= vowelPercent }
    }

    private fun format(format: String, vararg args: Any?): String {
        // The fixed English locale keeps number formatting the same whatever the device language
        // is.
        return String.format(Locale.ENGLISH, format, *args)
    }

    companion object : SingletonHolder<AnagramEngine, Context>(::AnagramEngine) {
        /**
         * These bounds set the default length range used by getSizes and getAllSizes.
         */
        const val MIN_WORD_SIZE = 2
        const val MAX_WORD_SIZE = 15

        const val TAG = "Anagram"
    }
}
