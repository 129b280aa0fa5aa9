/*
 * Base class for purchase handling. Subclasses query the store and drive the state, while this
 * class keeps the state, a ready flag and the last check time. It persists the purchase token in
 * SecureSharedPreferences under a secret joined from four fields. A state of 1 means purchased.
 * onVersionChecked sets the state and notifies the single listener, and checkSavedPurchase lets a
 * stored token set state 1.
 */
package app.iap

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.preference.PreferenceManager
import app.analytics.Analytics
import app.context.AppContextHolder

abstract class UpgradeManager(context: Context, private val version: Int) {

    companion object

    /**
     * Receives the new state value each time onVersionChecked runs.
     */
    interface Listener {
        fun onStateChanged(i: Int)
    }

    private val tag = "UpgradeManager"
    private val appContext: Context = context.applicationContext
    /**
     * Property initializers and init blocks run in declaration order, so these fields must stay
     * above init for buildSecret to read them.
     */
    private val secretPart1 = "SECRET_PART_1"
    private val secretPart2 = "SECRET_PART_2"
    private val secretPart3 = "SECRET_PART_3"
    private val secretPart4 = "SECRET_PART_4"
    private var listener: Listener? = null
    private var state = 0
    private val securePrefs: SecureSharedPreferences
    private var ready = false
    private var lastCheckTime: Long = 0

    init {
        securePrefs = SecureSharedPreferences(context, PreferenceManager.getDefaultSharedPreferences(context), buildSecret())
    }

    private fun buildSecret(): String {
        return secretPart1 + secretPart2 + secretPart3 + secretPart4
    }

    protected fun checkSavedPurchase(): Boolean {
        val string = securePrefs.getString("purchaseToken", null)
        Log.w(tag, "Check saved purchase")
        // A null, empty or whitespace token means there is no saved purchase; the method returns
        // false and leaves the state unchanged.
        if (string.isNullOrBlank()) {
            return false
        }
        Analytics.get(AppContextHolder.context).logEvent(
                "Found local saved purchase", null
        )
        state = 1
        // While not ready, the listener is told about state 1 through onVersionChecked; once
        // ready, the state is set without notifying anyone.
        if (!ready) {
            onVersionChecked(1)
        } else if (isPurchased()) {
            refreshState()
        }
        return true
    }

    protected fun onVersionChecked(i: Int) {
        Log.d("IabUpgradeManager", "doVersionChecked")
        state = i
        val listener = listener
        listener?.onStateChanged(getState())
    }

    protected fun refreshState() {
        state = getState()
    }

    protected fun getAppContext(): Context = appContext

    fun getState(): Int = state

    protected fun getLastCheckTime(): Long = lastCheckTime

    protected fun isReady(): Boolean = ready

    abstract fun isPurchaseAvailable(): Boolean

    /**
     * Unlike checkSavedPurchase, this counts any non-null token, including a blank one.
     */
    protected fun hasStoredPurchase(): Boolean = securePrefs.getString("purchaseToken", null) != null

    fun isPurchased(): Boolean = getState() == 1

    protected fun savePurchaseToken(purchaseToken: String) {
        val editor = securePrefs.edit()
        editor.putString("purchaseToken", purchaseToken)
        // commit writes synchronously, and its result is ignored.
        editor.commit()
    }

    abstract fun queryPurchases()

    abstract fun recheckVersion(forceVerify: Boolean = false)

    abstract fun startPurchaseFlow()

    fun setListener(listener: Listener) {
        // Only one listener is kept, so a new one replaces the previous one.
        this.listener = listener
    }

    protected fun setState(i: Int) {
        state = i
    }

    protected fun setLastCheckTime(j: Long) {
        lastCheckTime = j
    }

    protected fun setReady(z: Boolean) {
        ready = z
    }

    open fun promptUpgrade(activity: Activity) {
        // Does nothing unless a paid package is configured.
        if (activity.appInfo.hasPaidVersion()) {
            activity.appInfo.openPaidVersion()
        }
    }
}
