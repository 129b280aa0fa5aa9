/*
 * Collects the words of one search and turns them into the grouped, scored list the result screen
 * shows. initialize starts a new search and add appends words, but rows changes only when build
 * runs: through clear, the sorting and game-type setters, or loadResultCache. saveResultCache and
 * loadResultCache store the raw words, the search id and the blanks setting in the cache
 * directory, so the last result can be read back later.
 */
package com.cydaren.anagram

import android.content.Context
import android.graphics.Color
import android.util.Log
import java.io.File

/**
 * The words found by the last search, and [rows]: what the list shows, grouped by length.
 */
class SearchResult(private val engine: AnagramEngine) {
    /** word == null: header of the group of [length] letters, score = its word count. */
    class Row(val length: Int, val word: String?, val flag: Int, val score: Int)

    private class Entry(val word: String, val flag: Int)

    private val entries = ArrayList<Entry>()
    private var searchId = ""
    // Whether flags mark '?' blanks (which score 0) rather than the matched letters.
    private var blanks = false
    private var gameType = 0
    private var wordSorting = WordSorting.ALPHABETICAL
    private var groupSorting = GroupSorting.LONGEST_FIRST
    private var highlightColor = Color.RED

    /**
     * Replaced as a whole new list on each build, never changed in place; volatile so that another
     * thread reading rows sees the newest list.
     */
    @Volatile
    var rows: List<Row> = emptyList()
        private set

    fun initialize(type: SearchType, letters: String, size: Int, gamesType: Int) {
        searchId = engine.getSearchId(type, letters, size)
        // For these types the flag marks blank-matched letters and goes into the score; for the
        // others, scoring gets 0.
        blanks = type in listOf(SearchType.ANAGRAM, SearchType.PATTERN, SearchType.BUILD, SearchType.FORMULA7, SearchType.FORMULA8)
        gameType = gamesType
        entries.clear()
    }

    /**
     * Flag 0 marks no letters.
     */
    fun add(word: CharArray) = add(word, 0)

    fun add(word: CharArray, flag: Int) {
        entries.add(Entry(String(word), flag))
    }

    fun clear() {
        entries.clear()
        build()
    }

    fun setWordSorting(sorting: WordSorting) {
        wordSorting = sorting
        build()
    }

    fun setGroupSorting(sorting: GroupSorting) {
        groupSorting = sorting
        build()
    }

    fun setGameType(type: Int) {
        gameType = type
        build()
    }

    fun setHighlightColor(color: Int) {
        highlightColor = color
    }

    fun getHighlightColor() = highlightColor

    private fun build() {
        // Score order puts the highest first, with ties by word; otherwise words sort
        // alphabetically.
        val order = if (wordSorting == WordSorting.SCORE) compareByDescending<Row> { it.score }.thenBy { it.word }
            else compareBy { it.word }
        val groups = entries.groupBy { it.word.length }.toList()
            .sortedBy { if (groupSorting == GroupSorting.LONGEST_FIRST) -it.first else it.first }
        rows = groups.flatMap { (length, list) ->
            val words = list.map { Row(length, it.word, it.flag, WordGames.getScore(gameType, it.word, if (blanks) it.flag else 0)) }
            // Each group starts with its header, whose score is the word count, e.g. three
            // 4-letter words give Row(4, null, 0, 3) and then the three sorted words.
            listOf(Row(length, null, 0, words.size)) + words.sortedWith(order)
        }
    }

    private fun cacheFile(context: Context) = File(context.cacheDir, "result_cache.txt")

    /** Writes the search id, whether flags are blanks, then "WORD flag" a line. */
    fun saveResultCache(context: Context) {
        // E.g. a search id, then "true", then "HUIS 3", each on its own line.
        cacheFile(context).writeText("$searchId\n$blanks\n" + entries.joinToString("") { "${it.word} ${it.flag}\n" })
    }

    fun loadResultCache(context: Context, onLoaded: (Boolean) -> Unit) {
        val success = try {
            val lines = cacheFile(context).readLines()
            // A malformed word line, missing its flag or with a non-number, throws before any
            // field changes.
            val words = lines.drop(2).map { it.split(' ').let { (w, f) -> Entry(w, f.toInt()) } }
            searchId = lines[0]
            blanks = lines[1].toBooleanStrict()
            entries.clear()
            entries.addAll(words)
            build()
            true
        } catch (e: Exception) {
            Log.d("Anagram", "No result cache: ${e.message}")
            false
        }
        // Called on the calling thread either way, with false when the file is missing or
        // malformed.
        onLoaded(success)
    }
}
