/*
 * Inflates activity_search without a parent and looks up its views once, grouping them by screen
 * area in three nested holders plus top-level fields. Every holder searches from the same root, so
 * each id must be unique across the whole layout. The non-null field types expect every id to be
 * present in the layout.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.cydaren.scrabbleexpert.dutch.R

/**
 * Hand-written view binding for activity_search.xml.
 */
class ActivitySearchBinding private constructor(val root: LinearLayout) {

    /**
     * Each holder takes the root view and finds its own views under it.
     */
    class AppBar(v: View) {
        val toolbar: Toolbar = v.findViewById(R.id.toolbar)
    }

    class SearchHeader(v: View) {
        val edSearch: EditText = v.findViewById(R.id.ed_search)
        val btnSearch: Button = v.findViewById(R.id.btn_search)
        val btnClear: Button = v.findViewById(R.id.btn_clear)
        val btnWildcard: Button = v.findViewById(R.id.btn_wildcard)
        val spnSearchType: Spinner = v.findViewById(R.id.spn_search_type)
        val spnSearchSize: Spinner = v.findViewById(R.id.spn_search_size)
        val progressBar: ProgressBar = v.findViewById(R.id.progress_bar)
    }

    class ResultList(v: View) {
        val recyclerView: RecyclerView = v.findViewById(R.id.recycler_view)
    }

    val appBar = AppBar(root)
    val searchHeader = SearchHeader(root)
    val resultList = ResultList(root)
    val statusText: TextView = root.findViewById(R.id.status_text)
    val adLayout1: LinearLayout = root.findViewById(R.id.ad_layout1)
    val adLayout2: LinearLayout = root.findViewById(R.id.ad_layout2)
    val adLayout3: LinearLayout = root.findViewById(R.id.ad_layout3)
    val adLayout4: LinearLayout = root.findViewById(R.id.ad_layout4)

    companion object {
        // With a null parent and attachToRoot false, the root's XML layout params are not applied
        // until the caller attaches the view; the cast expects a LinearLayout root.
        fun inflate(inflater: LayoutInflater) =
            ActivitySearchBinding(inflater.inflate(R.layout.activity_search, null, false) as LinearLayout)
    }
}
