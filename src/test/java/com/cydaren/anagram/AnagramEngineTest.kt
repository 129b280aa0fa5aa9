/*
 * Checks the anagram engine against the bundled word lists under Robolectric: each search type,
 * word checks, search ids, saving words, result ordering and scoring, the result cache and the
 * WordUtil matchers. setUp pins the list, the maximum length, both game-type settings and both
 * orderings, so every test starts from the same state. Most expectations are computed from the
 * list file itself with a predicate. Found words and flags are read back from the result rows,
 * where a row with a null word is a length header.
 */
package com.cydaren.anagram

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AnagramEngineTest {
    private lateinit var ctx: Context
    private lateinit var engine: AnagramEngine

    @Before
    fun setUp() {
        ctx = RuntimeEnvironment.getApplication()
        engine = AnagramEngine.invoke(ctx)
        // find returns null for an unknown name, so a missing "volledig" list fails here in setUp.
        engine.wordList = engine.wordLists.find("volledig")!!
        engine.maxWordSize = 15
        engine.wordGames.setGamesType(0)
        // The game type lives in two places: search ids follow wordGames, while row scores follow
        // the result's own setting, as the later tests show.
        engine.searchResult.setGameType(0)
        engine.searchResult.setWordSorting(WordSorting.ALPHABETICAL)
        engine.searchResult.setGroupSorting(GroupSorting.LONGEST_FIRST)
    }

    private fun b(s: String) = s.toByteArray()
    private fun words(list: String) = ctx.assets.open("$list.txt").bufferedReader().readLines()
    private fun found() = engine.searchResult.rows.mapNotNull { it.word }
    private fun flags() = engine.searchResult.rows.filter { it.word != null }.associate { it.word to it.flag }
    // Rows are rebuilt when the list applies its order, as after a search in the app.
    private fun search(type: SearchType, letters: String = "", size: Int = 0) =
        engine.search(ctx, type, letters, size).also { engine.searchResult.setWordSorting(WordSorting.ALPHABETICAL) }

    // Letters of the word that the input letters do not cover
    private fun uncovered(word: String, letters: String): Int {
        // Each word letter removes one matching letter from the pool and counts when none is left,
        // so uncovered("AAP", "AT") is 2 (second A and P) and uncovered("KAT", "AT") is 1.
        val pool = letters.toMutableList()
        return word.count { !pool.remove(it) }
    }

    /**
     * Each case pairs a search, its letters and size with a predicate; blank cases allow one
     * uncovered letter per '?', FORMULA7 one and FORMULA8 two, and CONTAIN_LETTERS swaps the
     * arguments so every input letter must occur in the word.
     */
    @Test
    fun everySearchTypeFindsExactlyTheFittingWords() {
        val vowels = "AEIOU"
        val cases = listOf<Triple<SearchType, Pair<String, Int>, (String) -> Boolean>>(
            Triple(SearchType.ANAGRAM, "DENOORW" to 0, { it.length == 7 && uncovered(it, "DENOORW") == 0 }),
            Triple(SearchType.ANAGRAM, "?AT" to 0, { it.length == 3 && uncovered(it, "AT") <= 1 }),
            Triple(SearchType.PATTERN, "W??RD" to 0, { Regex("W..RD").matches(it) }),
            Triple(SearchType.PREFIX, "BOE" to 0, { it.startsWith("BOE") }),
            Triple(SearchType.SUFFIX, "EN" to 0, { it.endsWith("EN") }),
            Triple(SearchType.CONTAINING, "OO" to 5, { it.length == 5 && "OO" in it }),
            Triple(SearchType.LETTER2, " " to 0, { it.length == 2 }),
            Triple(SearchType.LETTER3, " " to 0, { it.length == 3 }),
            Triple(SearchType.BY_LENGTH, " " to 4, { it.length == 4 }),
            Triple(SearchType.BUILD, "AKST" to 0, { it.length <= 4 && uncovered(it, "AKST") == 0 }),
            Triple(SearchType.BUILD, "?AKT" to 0, { it.length <= 4 && uncovered(it, "AKT") <= 1 }),
            Triple(SearchType.FORMULA7, "DENORW" to 0, { it.length == 7 && uncovered(it, "DENORW") <= 1 }),
            Triple(SearchType.FORMULA8, "BDLPRS" to 0, { it.length == 8 && uncovered(it, "BDLPRS") <= 2 }),
            Triple(SearchType.Q_NO_U, " " to 0, { 'Q' in it && 'U' !in it }),
            Triple(SearchType.CONTAIN_LETTERS, "AK" to 0, { uncovered("AK", it) == 0 }),
            Triple(SearchType.VOWEL_HEAVY, " " to 0, { w -> w.count { it in vowels } >= 0.7 * w.length }),
            Triple(SearchType.NO_VOWEL, " " to 0, { w -> w.none { it in vowels } })
        )
        // The return value must equal the count of fitting words and the found words must be
        // exactly those; the first assert keeps a case from passing by finding nothing.
        for ((type, input, fits) in cases) {
            val expected = words("volledig").filter(fits).sorted()
            assertTrue("$type finds something", expected.isNotEmpty())
            assertEquals("$type ${input.first}", expected.size, search(type, input.first, input.second))
            assertEquals("$type ${input.first}", expected, found().sorted())
        }
    }

    @Test
    fun checkWordAndCheckWords() {
        // checkWord ignores case and rejects the empty word; checkWords passes with an empty entry
        // among real words but fails when the empty word stands alone or any word is unknown.
        assertTrue(engine.checkWord(ctx, "WOORD"))
        assertTrue(engine.checkWord(ctx, "woord"))
        assertFalse(engine.checkWord(ctx, "WOORX"))
        assertFalse(engine.checkWord(ctx, ""))
        assertTrue(engine.checkWords(ctx, listOf("KAT", "", "HUIS")))
        assertFalse(engine.checkWords(ctx, listOf("KAT", "XYZ")))
        assertFalse(engine.checkWords(ctx, listOf("")))
    }

    @Test
    fun searchIdNamesListGameTypeAndSortedLetters() {
        engine.setWordList("basis")
        // Anagram ids sort the letters (TAK becomes AKT) and use 0 for the size; prefix ids keep
        // the letters as typed and the size 5.
        assertEquals("basis-SCRABBLE-anagram-AKT-0", engine.getSearchId(SearchType.ANAGRAM, "TAK", 5))
        assertEquals("basis-SCRABBLE-prefix-TAK-5", engine.getSearchId(SearchType.PREFIX, "TAK", 5))
        assertEquals("basis-SCRABBLE-QnoU-0", engine.getSearchId(SearchType.Q_NO_U, " ", 0))
        // Only wordGames changes here, and the id now names WORDFEUD; length ids read "4letters"
        // and UNKNOWN yields an empty id.
        engine.wordGames.setGamesType(1)
        assertEquals("basis-WORDFEUD-4letters", engine.getSearchId(SearchType.BY_LENGTH, " ", 4))
        assertEquals("", engine.getSearchId(SearchType.UNKNOWN, "A", 0))
    }

    @Test
    fun saveWordsWritesAFile() {
        val file = File(ctx.cacheDir, "words.txt")
        engine.saveWords(arrayListOf("KAT", "HUIS"), file.path)
        assertEquals(listOf("KAT", "HUIS"), file.readLines())
    }

    @Test
    fun resultOrdersScoresAndCache() {
        val result = engine.searchResult
        // By default groups run longest first and words alphabetically; each header's score field
        // holds the size of its group.
        search(SearchType.PREFIX, "B")
        var lengths = result.rows.filter { it.word == null }.map { it.length }
        assertEquals(lengths.sortedDescending(), lengths)
        result.rows.filter { it.word == null }.forEach { h ->
            val group = result.rows.filter { it.word != null && it.length == h.length }
            assertEquals(h.score, group.size)
            assertEquals(group.map { it.word }.sortedBy { it }, group.map { it.word })
        }
        // Changing either order reorders the existing rows: groups ascend in length, and in a
        // group words descend in score with ties alphabetical.
        result.setGroupSorting(GroupSorting.SHORTEST_FIRST)
        result.setWordSorting(WordSorting.SCORE)
        lengths = result.rows.filter { it.word == null }.map { it.length }
        assertEquals(lengths.sorted(), lengths)
        val threes = result.rows.filter { it.word != null && it.length == 3 }
        assertEquals(threes.sortedWith(compareByDescending<SearchResult.Row> { it.score }.thenBy { it.word }), threes)
        // Prefix flags mark the matched letters, which keep their value.
        assertEquals(3 + 1 + 3, threes.first { it.word == "BAL" }.score)

        // '?' blanks score 0: OP takes O as a blank, PA takes A.
        engine.setWordList("basis")
        // Both words score P's 3 plus 0 for the blank; drop(1) skips the single two-letter header.
        search(SearchType.ANAGRAM, "?P")
        assertEquals(listOf("OP", "PA"), found())
        assertEquals(mapOf("OP" to 1, "PA" to 2), flags())
        assertEquals(listOf(3, 3), result.rows.drop(1).map { it.score })
        // Changing the result's game type rescores rows in place: P is worth 4 in WORDFEUD.
        result.setGameType(1)
        assertEquals(listOf(4, 4), result.rows.drop(1).map { it.score })

        // The cache file in cacheDir restores the same lengths, words, flags and scores after
        // clear; once deleted, the callback reports false.
        result.saveResultCache(ctx)
        val rows = result.rows.map { listOf(it.length, it.word, it.flag, it.score) }
        result.clear()
        assertTrue(result.rows.isEmpty())
        var loaded: Boolean? = null
        result.loadResultCache(ctx) { loaded = it }
        assertEquals(true, loaded)
        assertEquals(rows, result.rows.map { listOf(it.length, it.word, it.flag, it.score) })
        File(ctx.cacheDir, "result_cache.txt").delete()
        result.loadResultCache(ctx) { loaded = it }
        assertEquals(false, loaded)
    }

    @Test
    fun setWordListByNameAndSearchReadsIt() {
        engine.setWordList("basis")
        assertEquals("basis", engine.wordList.name)
        engine.setWordList("onbekend")
        engine.setWordList(null)
        assertEquals("basis", engine.wordList.name)
        // QI is missing from the basis list but present in the full one, so the same anagram finds
        // nothing first and QI after switching.
        assertEquals(0, search(SearchType.ANAGRAM, "IQ"))
        assertEquals(words("basis").count { it.length == 2 }, search(SearchType.LETTER2))
        engine.setWordList("volledig")
        assertEquals(listOf("QI"), search(SearchType.ANAGRAM, "IQ").let { found() })
        assertEquals(2, engine.wordListCount)
        assertEquals(listOf("basis", "volledig"), (0 until 2).map { engine.wordLists[it].name })
    }

    @Test
    fun blankFlagsAndPatterns() {
        // A and K come from the input counts and T takes the blank, setting bit 2 (0b100); with
        // A?? the second A and P take blanks, 0b110; a length mismatch or an uncovered letter
        // gives -1.
        assertEquals(0b100, WordUtil.matchAnagram(b("AK?"), b("KAT")))
        assertEquals(0, WordUtil.matchAnagram(b("AKT"), b("TAK")))
        assertEquals(0b110, WordUtil.matchAnagram(b("A??"), b("AAP")))
        assertEquals(-1, WordUtil.matchAnagram(b("AK?"), b("KATS")))
        assertEquals(-1, WordUtil.matchAnagram(b("AKS"), b("KAT")))
        assertTrue(WordUtil.matchPattern(b("W??RD"), b("WOORD")))
        assertFalse(WordUtil.matchPattern(b("W?RD"), b("WOORD")))
        // A pattern's flag marks its '?' positions, bits 0 and 3 for B and T in BOOT, and none for
        // an exact pattern.
        search(SearchType.PATTERN, "?OO?")
        assertEquals(0b1001, flags()["BOOT"])
        search(SearchType.PATTERN, "BOOT")
        assertEquals(mapOf("BOOT" to 0), flags())
    }

    @Test
    fun prefixSuffixAndContainingRanges() {
        // maxWordSize 7 caps the next searches; the prefix flag marks matched positions 0 to 2.
        engine.maxWordSize = 7
        search(SearchType.PREFIX, "BOE", 6)
        assertEquals(mapOf("BOEKEN" to 0b111), flags())
        search(SearchType.SUFFIX, "EN")
        assertTrue(found().all { it.length <= 7 } && "WOORDEN" in found())
        // Suffix flags mark the last positions: EN ends WOORDEN at 5 and 6, 0b1100000, and fills
        // EN itself, 0b11.
        assertEquals(0b1100000, flags()["WOORDEN"])
        assertEquals(0b11, flags()["EN"])
        // matchContaining tries starts 0 to word size minus input size: W fails at 0, OO matches
        // at 1; OOO in OO has no start and gives -1.
        assertEquals(1, WordUtil.matchContaining(b("OO"), b("WOORD")))
        assertEquals(-1, WordUtil.matchContaining(b("OOO"), b("OO")))
        search(SearchType.CONTAINING, "OO")
        assertEquals(0b110, flags()["WOORD"])
        assertEquals(0b11, flags()["OOG"])
    }

    @Test
    fun buildFromLettersAndContainLetters() {
        assertTrue(WordUtil.isBuildFrom(b("AKST"), b("KAT")))
        // KAAS needs a second A: with one blank the S is left uncovered (-1), with two blanks the
        // second A and S take bits 2 and 3.
        assertFalse(WordUtil.isBuildFrom(b("AKST"), b("KAAS")))
        assertEquals(-1, WordUtil.matchWordBuild(b("AK?"), b("KAAS")))
        assertEquals(0b1100, WordUtil.matchWordBuild(b("AK??"), b("KAAS")))
        // Real letters are placed before blanks: K takes 0, then ? the first free position 1
        // (0b11); R and A take 4 and 1 (0b10010); a second K finds no free K.
        assertEquals(0b11, WordUtil.containLetters(b("KATER"), b("?K")))
        assertEquals(0b10010, WordUtil.containLetters(b("KATER"), b("RA")))
        assertEquals(-1, WordUtil.containLetters(b("KAT"), b("KK")))
        search(SearchType.BUILD, "AKST", 3)
        assertTrue(found().all { it.length == 3 } && "KAT" in found())
    }

    @Test
    fun formulasAddBlanksToSixLetters() {
        // WOORDEN uses the given O first, so the blank takes the second O at position 2; SPELBORD
        // needs E and O as blanks, bits 2 and 5.
        search(SearchType.FORMULA7, "DENORW")
        assertEquals(mapOf("WOORDEN" to 0b100), flags())
        search(SearchType.FORMULA8, "BDLPRS")
        assertEquals(mapOf("SPELBORD" to 0b100100), flags())
        assertTrue(SearchType.FORMULA7.isFormula() && !SearchType.ANAGRAM.isFormula())
    }

    @Test
    fun vowelRulesAndSizes() {
        assertEquals(1, WordUtil.getVowelCount(b("TIJD")))
        assertEquals(0, WordUtil.getVowelCount(b("BRR")))
        assertTrue(WordUtil.isQwithoutU(b("QAT")))
        assertFalse(WordUtil.isQwithoutU(b("QUIZ")))
        engine.setWordList("basis")
        // These words meet the 70% vowel rule: three of four (75%) and four of five (80%).
        search(SearchType.VOWEL_HEAVY, " ", 4)
        assertEquals(listOf("AUTO", "EEUW", "IDEE", "OUDE"), found())
        search(SearchType.VOWEL_HEAVY, " ", 5)
        assertEquals(listOf("AAIEN", "OOIEN"), found())
        // With maxWordSize 2 the sizeless search stops at two letters, yet an explicit size of 3
        // still returns three-letter words.
        engine.maxWordSize = 2
        search(SearchType.NO_VOWEL)
        assertEquals(listOf("HM", "ST"), found())
        search(SearchType.NO_VOWEL, " ", 3)
        assertEquals(listOf("BRR", "PST", "SST"), found())
    }

    @Test
    fun searchTypesFollowTheSpinnerOrder() {
        assertEquals(SearchType.PREFIX, SearchType.fromId("prefix"))
        assertEquals(SearchType.ANAGRAM, SearchType.fromId(""))
        assertEquals(SearchType.ANAGRAM, SearchType.fromId(null))
        assertEquals(SearchType.BUILD, SearchType.fromResourcePosition(1))
        assertEquals(1, SearchType.BUILD.getResourcePosition())
        assertEquals(SearchType.UNKNOWN, SearchType.fromResourcePosition(99))
        val types = SearchType.values().filter { it != SearchType.UNKNOWN }
        // Every type except UNKNOWN has one spinner entry, and its position maps back to it.
        assertEquals(types.size, ctx.resources.getStringArray(com.cydaren.scrabbleexpert.dutch.R.array.search_type).size)
        assertEquals(types.toSet(), types.map { SearchType.fromResourcePosition(it.getResourcePosition()) }.toSet())
    }
}
