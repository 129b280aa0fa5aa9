package com.cydaren.anagram

/**
 * One word list: its data is the asset "<name>.txt", one uppercase word a line.
 */
class WordList(
    val id: Int,
    val name: String,
    val caption: String,
    val language: String,
    val definitionAvailable: Boolean = true
) {
    /** The letters as the engine's bytes; '?' stays WordUtil.WILDCARD. */
    fun getAsciiBytes(text: String): ByteArray = text.uppercase().toByteArray(Charsets.US_ASCII)

    /** The bits kept of each stored byte: all, the file holds plain letters. */
    fun getMask(): Int = 0xFF

    // The Dutch lists define no double letters that count as one tile.
    fun doubleToSingleLetters(text: String): String = text
}
