package app.context

import android.content.Context

/**
 * The application context, set when the search screen starts.
 */
object AppContextHolder {
    lateinit var context: Context
}
