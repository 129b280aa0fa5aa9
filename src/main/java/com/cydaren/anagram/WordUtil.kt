package com.cydaren.anagram

/**
 * Letter rules on the engine's bytes. A flag has bit i set for position i of the word.
 */
object WordUtil {
    val WILDCARD = '?'.code.toByte()
    private val Q = 'Q'.code.toByte()
    private val U = 'U'.code.toByte()
    private const val VOWELS = "AEIOU"

    fun toCharArray(bytes: ByteArray) = CharArray(bytes.size) { bytes[it].toInt().toChar() }

    fun sortLetters(text: String) = String(text.toCharArray().apply { sort() })

    fun getWordFlag(from: Int, to: Int): Int {
        var flag = 0
        for (i in from..to) flag = setWordFlag(flag, i)
        return flag
    }

    fun setWordFlag(flag: Int, idx: Int) = flag or (1 shl idx)

    private fun same(input: Byte, letter: Byte) = input == WILDCARD || input == letter

    /** Flag of the positions taken by '?' blanks, -1 when the word is no anagram of the input. */
    fun matchAnagram(input: ByteArray, word: ByteArray) =
        if (input.size == word.size) matchWordBuild(input, word) else -1

    fun matchPattern(input: ByteArray, word: ByteArray) =
        input.size == word.size && input.indices.all { same(input[it], word[it]) }

    fun matchPrefix(input: ByteArray, word: ByteArray) =
        word.size >= input.size && input.indices.all { same(input[it], word[it]) }

    fun matchSuffix(input: ByteArray, word: ByteArray) =
        word.size >= input.size && input.indices.all { same(input[it], word[word.size - input.size + it]) }

    /** First position where the input occurs in the word, or -1. */
    fun matchContaining(input: ByteArray, word: ByteArray) =
        (0..word.size - input.size).firstOrNull { p -> input.indices.all { same(input[it], word[p + it]) } } ?: -1

    /** Word built from some of the input letters, '?' blanks covering missing ones: flag of the blanks, or -1. */
    fun matchWordBuild(input: ByteArray, word: ByteArray): Int {
        val counts = IntArray(256)
        input.forEach { counts[it.toInt() and 0xFF]++ }
        var flag = 0
        for (i in word.indices) {
            val c = word[i].toInt() and 0xFF
            when {
                counts[c] > 0 -> counts[c]--
                counts[WILDCARD.toInt()] > 0 -> { counts[WILDCARD.toInt()]--; flag = setWordFlag(flag, i) }
                else -> return -1
            }
        }
        return flag
    }

    fun isBuildFrom(input: ByteArray, word: ByteArray) = matchWordBuild(input, word) >= 0

    /** The word holds every input letter in any order ('?' any letter): flag of their positions, or -1. */
    fun containLetters(word: ByteArray, input: ByteArray): Int {
        var flag = 0
        // Letters first, so a blank does not take a position that a letter needs.
        for (letter in input.sortedBy { it == WILDCARD }) {
            val i = word.indices.firstOrNull { flag and (1 shl it) == 0 && same(letter, word[it]) } ?: return -1
            flag = setWordFlag(flag, i)
        }
        return flag
    }

    fun isQwithoutU(word: ByteArray) = Q in word && U !in word

    fun getVowelCount(word: ByteArray) = word.count { VOWELS.indexOf(it.toInt().toChar()) >= 0 }
}
