/*
 * Lists the search modes and maps each one to and from a spinner position through the id list that
 * initialize loads. Until initialize runs, ids is empty, so getResourcePosition gives -1 and
 * fromResourcePosition gives UNKNOWN. The is... predicates tell callers which inputs a mode needs
 * or allows.
 */
package com.cydaren.anagram

import android.content.Context
import com.cydaren.scrabbleexpert.dutch.R

/** Search types; [id] is the value in R.array.search_type_ids, whose order is the spinner's. */
enum class SearchType(val id: String) {
    ANAGRAM("anagram"), PATTERN("pattern"), PREFIX("prefix"), SUFFIX("suffix"),
    CONTAINING("containing"), LETTER2("2letters"), LETTER3("3letters"), BY_LENGTH("by_length"),
    BUILD("build"), FORMULA7("formula7"), FORMULA8("formula8"), Q_NO_U("q_no_u"),
    /**
     * UNKNOWN has an empty id, and both lookups skip it.
     */
    CONTAIN_LETTERS("contain_letters"), VOWEL_HEAVY("vowel_heavy"), NO_VOWEL("no_vowel"), UNKNOWN("");

    /**
     * -1 when the id is not in the array.
     */
    fun getResourcePosition() = ids.indexOf(id)

    fun isNoInputRequire() = this in listOf(LETTER2, LETTER3, BY_LENGTH, Q_NO_U, VOWEL_HEAVY, NO_VOWEL)
    fun isNoLettersRequire() = isNoInputRequire()
    fun isOnlySizeRequire() = this in listOf(BY_LENGTH, Q_NO_U, VOWEL_HEAVY, NO_VOWEL)
    fun isNoSizeRequire() = this in listOf(ANAGRAM, PATTERN, LETTER2, LETTER3, FORMULA7, FORMULA8)
    fun isOneLetterAllow() = this in listOf(PREFIX, SUFFIX, CONTAINING, CONTAIN_LETTERS)
    fun isInputSortAllow() = this in listOf(ANAGRAM, BUILD, FORMULA7, FORMULA8, CONTAIN_LETTERS)
    fun isFormula() = this == FORMULA7 || this == FORMULA8

    companion object {
        private var ids = listOf<String>()

        fun initialize(context: Context) {
            ids = context.resources.getStringArray(R.array.search_type_ids).toList()
        }

        // An unknown or blank id gives the type at spinner position 0.
        fun fromId(id: String?) = values().find { it != UNKNOWN && it.id == id } ?: fromResourcePosition(0)

        /**
         * Out-of-range positions give UNKNOWN through getOrNull, e.g. position 99 with 15 ids.
         */
        fun fromResourcePosition(pos: Int) = values().find { it != UNKNOWN && it.id == ids.getOrNull(pos) } ?: UNKNOWN
    }
}
