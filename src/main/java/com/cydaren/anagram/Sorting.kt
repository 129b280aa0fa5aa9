/*
 * Result orderings for words and for length groups; invoke(index) turns a stored position into the
 * matching constant.
 */
package com.cydaren.anagram

enum class WordSorting {
    ALPHABETICAL, SCORE;

    companion object {
        operator fun invoke(index: Int) = values()[index]
    }
}

enum class GroupSorting {
    LONGEST_FIRST, SHORTEST_FIRST;

    companion object {
        operator fun invoke(index: Int) = values()[index]
    }
}
