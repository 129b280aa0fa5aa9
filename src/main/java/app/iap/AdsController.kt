/*
 * Builds two dialogs on the context it wraps: a house-ad dialog from the entry AdsHelper stores in
 * shared preferences, and an About dialog titled with the app name and version. getInstance makes
 * a new controller on each call, so the only shared state is those preferences. Callers should
 * check isAdAvailable before getAdDialog.
 */
package app.iap

import android.content.Context
import androidx.appcompat.app.AlertDialog
import app.dialog.DialogBuilder
import com.cydaren.scrabbleexpert.dutch.R

/**
 * Shows the house ad that AdsHelper loaded, and the About dialog.
 */
class AdsController private constructor(private val context: Context) {

    companion object {
        fun getInstance(context: Context) = AdsController(context)
    }

    private val prefs = context.getSharedPreferences(AdsHelper.PREFS, Context.MODE_PRIVATE)

    fun isAdAvailable() = prefs.contains(AdsHelper.KEY_AD)

    // Showing the dialog consumes the loaded ad, so the next start loads another
    fun getAdDialog(): AlertDialog {
        // The stored entry is "package|title|text"; destructuring needs at least three parts, so a
        // missing or shorter entry throws, and extra parts are ignored.
        val (pkg, title, text) = prefs.getString(AdsHelper.KEY_AD, "")!!.split('|')
        val dialog = DialogBuilder(context).setTitle(title).setMessage(text)
            .setPositiveButton(R.string.house_ad_open) { _, _ -> context.appInfo.openAppPage(pkg) }
            .setNegativeButton(R.string.btn_cancel, null)
            .create()
        // The removal runs on show, not on create, so a dialog that is created but never shown
        // leaves the ad in place.
        dialog.setOnShowListener { prefs.edit().remove(AdsHelper.KEY_AD).apply() }
        return dialog
    }

    fun getAboutDialog(): AlertDialog {
        // Empty version text when package info is unavailable.
        val version = context.appInfo.packageInfo?.versionName ?: ""
        return DialogBuilder(context).setTitle(context.getString(R.string.app_name) + " " + version)
            .setMessage(R.string.about_text)
            .setNeutralButton(R.string.about_feedback) { _, _ -> context.appInfo.sendFeedbackMail() }
            .setNegativeButton(R.string.about_rate) { _, _ -> context.appInfo.openAppPage() }
            .setPositiveButton(R.string.btn_ok, null)
            .create()
    }
}
