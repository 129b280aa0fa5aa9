/*
 * Adapts a SearchResult to a RecyclerView laid out by a flexbox manager: each header row takes a
 * full line, and word rows wrap side by side. The sorting setters rebuild the result's rows in
 * place, so the caller must notify the adapter afterwards. Font size and the click listener take
 * effect on the next bind. Every count, type and bind reads rows at the moment of the call, so all
 * of them follow the latest build.
 */
package app.search

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cydaren.anagram.GroupSorting
import com.cydaren.anagram.SearchResult
import com.cydaren.anagram.WordSorting
import com.cydaren.scrabbleexpert.dutch.R
import com.google.android.flexbox.FlexboxLayoutManager

/**
 * Shows searchResult.rows: a full-width header per word length, then its words with their scores.
 */
class ResultAdapter(private val searchResult: SearchResult) : RecyclerView.Adapter<ResultAdapter.Holder>() {

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    /**
     * Text size in sp, applied on every bind.
     */
    private var fontSize = 14
    private var onWordClick: (String) -> Unit = {}

    fun setGroupSorting(sorting: GroupSorting) = searchResult.setGroupSorting(sorting)

    fun setWordSorting(sorting: WordSorting) = searchResult.setWordSorting(sorting)

    fun setFontSize(size: Int) {
        fontSize = size
    }

    fun setOnWordClickListener(listener: (String) -> Unit) {
        onWordClick = listener
    }

    override fun getItemCount() = searchResult.rows.size

    // 0 = group header, 1 = word
    override fun getItemViewType(position: Int) = if (searchResult.rows[position].word == null) 0 else 1

    /**
     * Position in the upper 32 bits and the hash of the word, or "#length" for a header, in the
     * lower 32; the mask stops a negative hash from filling the upper bits with sign bits, e.g.
     * position 2 gives 2 shl 32 OR the hash.
     */
    override fun getItemId(position: Int): Long {
        val row = searchResult.rows[position]
        return (position.toLong() shl 32) or ((row.word ?: "#${row.length}").hashCode().toLong() and 0xFFFFFFFFL)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = TextView(parent.context)
        // 4 dp in pixels; the horizontal padding is twice the vertical.
        val pad = (4 * parent.resources.displayMetrics.density).toInt()
        view.setPadding(pad * 2, pad, pad * 2, pad)
        if (viewType == 0) {
            view.setTypeface(null, Typeface.BOLD)
            // flexBasisPercent 1 takes 100% of the line and isWrapBefore forces a new line, so
            // each header starts its own row.
            view.layoutParams = FlexboxLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { flexBasisPercent = 1f; isWrapBefore = true }
        } else {
            view.layoutParams = FlexboxLayoutManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val row = searchResult.rows[position]
        val view = holder.text
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.toFloat())
        val word = row.word
        if (word == null) {
            view.text = view.context.getString(R.string.result_group_header, row.length, row.score)
            // Views are recycled, so a header must drop any click listener a word view left on it.
            view.setOnClickListener(null)
            return
        }
        // Blank matches (flag bits) in the highlight colour, then a smaller score
        val text = SpannableString("$word ${row.score}")
        for (i in word.indices) {
            // Bit i of flag marks letter i, e.g. flag 5 (binary 101) colours letters 0 and 2.
            if (row.flag and (1 shl i) != 0)
                text.setSpan(ForegroundColorSpan(searchResult.getHighlightColor()), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // Spans from the space after the word to the end, so the space and the score shrink to
        // 70%.
        text.setSpan(RelativeSizeSpan(0.7f), word.length, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        view.text = text
        view.setOnClickListener { onWordClick(word) }
    }
}
