/*
 * Logs any reported throwable, with its stack trace, at error level.
 */
package app.iap

import android.content.Context
import android.util.Log

object ErrorReporter {
    fun report(context: Context, e: Throwable) {
        Log.e("ErrorReporter", e.toString(), e)
    }
}
