/*
 * Looks up one word's definition over HTTP and shows it. onCreate reads the word from the intent,
 * tells the static listener that an ad slot and a lookup are starting, and runs fetch on the
 * shared background thread. The result comes back on the main thread through uiThread, which drops
 * it if the activity is gone. The API url and key and the listener are static, so they must be set
 * before the activity starts and they outlive it.
 */
package com.cydaren.anagram

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.iap.app
import app.iap.doAsync
import app.iap.uiThread
import com.cydaren.scrabbleexpert.dutch.R
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Shows a word's definition read from the word API (word_api_url, word_api_key).
 */
class DefinitionActivity : AppCompatActivity() {

    companion object {
        var word_api_url = ""
        var word_api_key = ""
        /**
         * Held statically; pass null to stop the callbacks.
         */
        private var onDefinitionEvent: OnDefinitionEvent? = null

        fun setOnDefinitionEvent(listener: OnDefinitionEvent?) {
            onDefinitionEvent = listener
        }

        // HTTP status and body; -1 when the request failed
        private fun fetch(url: String): Pair<Int, String> = try {
            // 5 s timeouts for connect and for read; any exception, including a malformed url,
            // gives code -1.
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            try {
                val code = conn.responseCode
                // The body is read only for 200; other codes come back with an empty body.
                code to if (code == 200) conn.inputStream.reader().use { it.readText() } else ""
            } finally {
                // Runs on both the success and the error path.
                conn.disconnect()
            }
        } catch (e: Exception) {
            Log.e("Anagram", "Definition error: $e")
            -1 to ""
        }
    }

    interface OnDefinitionEvent {
        fun onDefinitionStart(word: String, pro: Boolean)
        fun onDefinitionFinished(word: String, pro: Boolean)
        fun onDefinitionAdLoad(adLayout: LinearLayout)
        fun onDefinitionAdPause(activity: Activity)
        fun onDefinitionAdResume(activity: Activity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_definition)
        val word = intent.getStringExtra("word").orEmpty()
        // Scrabble words are shown in capitals, like the tiles
        findViewById<TextView>(R.id.definition_word).text =
            if (intent.getBooleanExtra("scrabble_mode", false)) word.uppercase() else word
        onDefinitionEvent?.onDefinitionAdLoad(findViewById(R.id.definition_ad))
        // Free or pro is fixed once here and passed unchanged to both the start and the finished
        // callbacks.
        val pro = !app.isFreeVersion()
        onDefinitionEvent?.onDefinitionStart(word, pro)
        // Both values are URL-encoded, e.g. a space in the word becomes "+".
        val url = "$word_api_url?word=${URLEncoder.encode(word, "UTF-8")}&key=${URLEncoder.encode(word_api_key, "UTF-8")}"
        doAsync {
            val (code, body) = fetch(url)
            // The holder's activity is this DefinitionActivity, so the cast holds.
            uiThread { (it as DefinitionActivity).showDefinition(word, pro, code, body) }
        }
    }

    private fun showDefinition(word: String, pro: Boolean, code: Int, body: String) {
        findViewById<ProgressBar>(R.id.definition_progress).visibility = View.GONE
        findViewById<TextView>(R.id.definition_text).text = when (code) {
            // -1 from a failed request, like any code but 200 and 404, falls to the generic error
            // text.
            200 -> body
            404 -> getString(R.string.definition_not_found)
            else -> getString(R.string.definition_error)
        }
        onDefinitionEvent?.onDefinitionFinished(word, pro)
    }

    override fun onPause() {
        // The listener runs before the base onPause and after the base onResume, so the two calls
        // mirror each other.
        onDefinitionEvent?.onDefinitionAdPause(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        onDefinitionEvent?.onDefinitionAdResume(this)
    }
}
