package app.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * The app's alert dialog builder; the app.iap extensions give it a short DSL.
 */
class DialogBuilder(context: Context) : AlertDialog.Builder(context) {

    fun setMessageRes(res: Int) {
        setMessage(res)
    }
}
