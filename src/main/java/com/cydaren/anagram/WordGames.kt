package com.cydaren.anagram

/**
 * The games whose letter values score the words; the tables hold the Dutch values.
 */
class WordGames(val language: String) {
    enum class GameType(letters: String) {
        SCRABBLE("A1 B3 C5 D2 E1 F4 G3 H4 I1 J4 K3 L3 M3 N1 O1 P3 Q10 R2 S2 T2 U4 V4 W5 X8 Y8 Z4"),
        WORDFEUD("A1 B4 C5 D2 E1 F4 G3 H4 I2 J4 K3 L3 M3 N1 O1 P4 Q10 R2 S2 T2 U2 V4 W5 X8 Y8 Z5");

        val scores = letters.split(' ').associate { it[0] to it.substring(1).toInt() }
    }

    private var gamesType = 0

    fun getGamesType() = gamesType

    fun setGamesType(type: Int) {
        gamesType = type
    }

    fun getGameType() = GameType.values()[gamesType]

    companion object {
        fun getName(type: Int) = GameType.values()[type].name

        /** Sum of the letter values of game [type]; positions set in [blanks] score 0. */
        fun getScore(type: Int, word: String, blanks: Int) =
            word.indices.sumOf { if (blanks and (1 shl it) != 0) 0 else GameType.values()[type].scores[word[it]] ?: 0 }
    }
}
