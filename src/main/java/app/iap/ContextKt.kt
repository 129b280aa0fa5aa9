package app.iap

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import app.analytics.Analytics
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

fun Context.toast(text: CharSequence) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

fun Context.toast(res: Int) = Toast.makeText(this, res, Toast.LENGTH_SHORT).show()

fun Context.showToast(text: String) = toast(text)

fun Context.logEvent(name: String, bundle: Bundle? = null) = Analytics.get(this).logEvent(name, bundle)

private val executor = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
private val mainHandler = Handler(Looper.getMainLooper())

// Runs task on the background thread; the holder keeps the receiver only weakly
fun <T> T.doAsync(task: WeakRefHolder.() -> Unit) {
    val holder = WeakRefHolder(WeakReference(this))
    executor.execute { holder.task() }
}

// Posts f to the main thread, skipped when the activity is gone
fun WeakRefHolder.uiThread(f: (Activity) -> Unit) {
    mainHandler.post { (weakRef.get() as? Activity)?.let(f) }
}

/**
 * The build's version: 0 = free, 1 = pro. This build is the free one.
 */
class App(private val context: Context) {
    val versionType = 0

    fun isFreeVersion() = versionType == 0

    fun buyPro() = context.appInfo.openPaidVersion()
}

val Context.app: App get() = App(this)
