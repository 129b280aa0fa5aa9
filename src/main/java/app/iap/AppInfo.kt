/*
 * Reads store, key and package settings from the app's resources and turns them into store links
 * and launch intents. The index from findStoreIndex selects both the display name in storeNames
 * and the link prefix from the resource arrays, so all of them must list stores in the same order.
 * openAppPage, openPaidVersion and sendFeedbackMail each build an intent and launch it through
 * safedkStartActivity, catching and logging failures of their first launch. An instance holds only
 * the context, and every property rereads its resources on each access.
 */
package app.iap

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import com.safedk.android.utils.Logger
import java.util.Locale

/**
 * The constructor is private, so instances come from create or from the Context.appInfo extension.
 */
class AppInfo private constructor(private val context: Context) {

    companion object {

        /**
         * Indexed by the same store index as storePrefixes; each entry is the display name used in
         * log lines and in the feedback subject.
         */
        private val storeNames = arrayOf("Google Play", "Amazon Appstore", "SlideMe Marketplace",
                "Samsung Apps")

        /**
         * Lower-case names that findStoreIndex matches exactly against a resource value; an
         * entry's position is its store index.
         */
        private val storePrefixes = arrayOf("playstore", "amazon", "slideme", "samsung")

        fun create(context: Context): AppInfo {
            return AppInfo(context)
        }

        // Logs the call and starts the activity; a null intent is ignored
        @JvmStatic
        fun safedkStartActivity(context: Context, intent: Intent?) {
            // The log line is written before the null check, so an ignored call is still recorded.
            // startActivity throws ActivityNotFoundException when nothing handles the intent, and
            // the callers here catch it.
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }

    // Maps the store name held in the given string resource to its index, falling back to 0
    private fun findStoreIndex(resId: Int): Int {
        // The resource value is lower-cased and must equal a whole entry. A value that lower-cases
        // to the second entry yields 1, while an unknown name, or one with an extra word, yields
        // 0, the first store.
        val storeName = context.getString(resId).lowercase(Locale.getDefault())
        val index = storePrefixes.indexOf(storeName)
        return if (index == -1) 0 else index
    }

    private fun getResourceInteger(resId: Int): Int {
        return context.resources.getInteger(resId)
    }

    /**
     * Built fresh on each read by joining four string resources in fixed order, so reordering the
     * appends changes the key.
     */
    val secretKey: String
        get() {
            val context = context
            val sb = StringBuilder()
            sb.append(context.getString(StringRes.secret_1))
            sb.append(context.getString(StringRes.secret_2))
            sb.append(context.getString(StringRes.secret_3))
            sb.append(context.getString(StringRes.secret_4))
            return sb.toString()
        }

    val appStoreIndex: Int
        get() = findStoreIndex(StringRes.app_store)

    fun getAppStorePrefix(storeIndex: Int): String {
        // The index reads the resource array directly, so it must be within that array's bounds or
        // the call throws.
        return context.resources.getStringArray(ArrayRes.app_store_prefixes)[storeIndex]
    }

    /**
     * The prefix and package name are joined with no separator, so each prefix resource must end
     * exactly where a package name begins.
     */
    fun getAppStoreLink(storeIndex: Int, packageName: String): String {
        return getAppStorePrefix(storeIndex) + packageName
    }

    fun getWebStorePrefix(storeIndex: Int): String {
        return context.resources.getStringArray(ArrayRes.web_store_prefixes)[storeIndex]
    }

    fun getWebStoreLink(storeIndex: Int, packageName: String): String {
        // A blank package name, whether empty or only whitespace, falls back to the app's own
        // package.
        return if (packageName.isBlank()) getWebStorePrefix(storeIndex) + context.applicationContext.packageName else getWebStorePrefix(storeIndex) + packageName
    }

    /**
     * Works like secretKey but joins five resources.
     */
    val signingKey: String
        get() {
            val context = context
            val sb = StringBuilder()
            sb.append(context.getString(StringRes.signing_key_1))
            sb.append(context.getString(StringRes.signing_key_2))
            sb.append(context.getString(StringRes.signing_key_3))
            sb.append(context.getString(StringRes.signing_key_4))
            sb.append(context.getString(StringRes.signing_key_5))
            return sb.toString()
        }

    val packageInfo: PackageInfo?
        get() = try {
            // Only from API 33 does the lookup request meta-data; older versions pass no flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_META_DATA)
            } else {
                context.packageManager.getPackageInfo(
                    context.packageName, 0
                )
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // On a failed lookup the getter logs and returns null rather than throwing, so callers
            // must handle null.
            Log.e("AppInfo", "Could not get package info from manifest!")
            e.printStackTrace()
            null
        }

    /**
     * Resolved from a different resource than appStoreIndex, so the two indexes can name different
     * stores.
     */
    val installedStoreIndex: Int
        get() = findStoreIndex(StringRes.installed_store)

    val paidVersionPackage: String
        get() = context.getString(StringRes.paid_version_package)

    val upgradeSku: String
        get() = context.getString(StringRes.upgrade_sku)

    val defaultInteger: Int
        get() = getResourceInteger(IntegerRes.default_integer)

    /**
     * True when the paid package resource is non-blank; promptUpgrade relies on this check.
     */
    fun hasPaidVersion(): Boolean = !context.getString(StringRes.paid_version_package).isBlank()

    fun openAppPage(packageName: String = "") {
        // A blank argument opens the app's own store page.
        val pckName = if (packageName.isBlank()) context.applicationContext.packageName else packageName
        try {
            safedkStartActivity(
                context,
                Intent(Intent.ACTION_VIEW, Uri.parse(getAppStoreLink(appStoreIndex, pckName)))
            )
        } catch (e: Exception) {
            // URI and launch errors are only logged, with the store name and package, and never
            // reach the caller.
            val sb = StringBuilder()
            sb.append("Error when open ")
            sb.append(storeNames[appStoreIndex])
            sb.append(" with package ")
            sb.append(pckName)
            Log.e("AppInfo", sb.toString())
            e.printStackTrace()
        }
    }

    fun openPaidVersion() {
        // Each property is read once, so the error log reports the same store and package that the
        // launch used.
        val installedStoreIndex = installedStoreIndex
        val paidVersionPackage = paidVersionPackage
        try {
            safedkStartActivity(
                    context,
                    Intent(Intent.ACTION_VIEW, Uri.parse(getAppStoreLink(installedStoreIndex, paidVersionPackage)))
            )
        } catch (e: Exception) {
            var sb = StringBuilder()
            sb.append("Error when open ")
            sb.append(storeNames[installedStoreIndex])
            sb.append(" with package ")
            sb.append(paidVersionPackage)
            Log.e("AppInfo", sb.toString())
            // Fall back to the secondary paid package on the fallback store's web page
            val fallbackStoreIndex = findStoreIndex(StringRes.fallback_store)
            val fallbackPackage = context.getString(StringRes.paid_version_package2)
            // The retry opens the fallback store's web link rather than its app link. This launch
            // sits outside any try, so its failure propagates to the caller, and the return skips
            // the error log below.
            if (!fallbackPackage.isBlank()) {
                sb = StringBuilder()
                sb.append("Retry open ")
                sb.append(storeNames[fallbackStoreIndex])
                sb.append(" with package ")
                sb.append(fallbackPackage)
                Log.d("AppInfo", sb.toString())
                safedkStartActivity(
                        context,
                        Intent(Intent.ACTION_VIEW, Uri.parse(getWebStoreLink(fallbackStoreIndex, fallbackPackage)))
                )
                return
            }
            // Reached only when the secondary package is blank. It logs the attempt and prints the
            // first failure's stack trace.
            val sb2 = StringBuilder()
            sb2.append("Error when open ")
            sb2.append(storeNames[fallbackStoreIndex])
            sb2.append(" with package ")
            sb2.append(fallbackPackage)
            Log.e("AppInfo", sb2.toString())
            e.printStackTrace()
        }
    }

    fun sendFeedbackMail() {
        try {
            val sb = StringBuilder()
            sb.append("AppStore: ")
            sb.append(storeNames[appStoreIndex])
            sb.append("-")
            sb.append(appStoreIndex)
            Log.e("AppInfo", sb.toString())
            var subject = "Feedback for ${context.resources.getString(StringRes.feedback_for)}"
            // Index 0 leaves the subject plain. Any other index appends that storeNames entry in
            // parentheses; for example, index 3 adds storeNames[3].
            if (appStoreIndex != 0) subject = "$subject (${storeNames[appStoreIndex]})"
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "plain/text"
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(context.resources.getString(StringRes.feedback_mail)))
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
            // The chooser lets the user pick which app sends the mail.
            safedkStartActivity(
                    context,
                    Intent.createChooser(intent, "Send feedback...")
            )
        } catch (e: Exception) {
            Log.e("AppInfo", "Send feedback mail error!")
            e.printStackTrace()
        }
    }
}
