package com.cydaren.anagram

import android.content.Context
import com.cydaren.scrabbleexpert.dutch.R
import java.io.InputStream

class WordListManager(context: Context) {
    private val lists = context.resources.run {
        val captions = getStringArray(R.array.word_list_captions)
        val language = getString(R.string.word_list_language)
        getStringArray(R.array.word_list_names).mapIndexed { i, name -> WordList(i, name, captions[i], language) }
    }

    val version = context.resources.getInteger(R.integer.word_list_version)
    val descriptionArray: Array<String> = context.resources.getStringArray(R.array.word_list_descriptions)
    val default: WordList
        get() = lists[0]

    /** The list the engine searches, set by AnagramEngine.wordList. */
    var selected = default

    fun count() = lists.size

    fun find(name: String) = lists.find { it.name == name }

    operator fun get(index: Int) = lists[index]

    // One file holds every length; WordReader keeps the words of the length asked for.
    fun loadWordList(context: Context, length: Int): InputStream? = context.assets.open("${selected.name}.txt")
}
