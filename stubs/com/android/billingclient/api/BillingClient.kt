// Stand-in for Google Play Billing (not served here): a store that owns nothing unless a test sets
// BillingClient.ownedPurchases; answers come on the main looper.
package com.android.billingclient.api

import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor() {

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder {
        /**
         * The listener is dropped, so purchase updates never reach the app, unlike Play Billing,
         * which passes them to it.
         */
        fun setListener(listener: PurchasesUpdatedListener) = this
        fun enablePendingPurchases() = this
        fun build() = BillingClient()
    }

    companion object {
        /** The store's owned purchases: empty (unpaid) unless a test sets them. */
        @JvmStatic
        var ownedPurchases: List<Purchase> = emptyList()

        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }

    private val main = Handler(Looper.getMainLooper())

    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        // Setup always succeeds and the connection never drops here, unlike Play Billing.
        main.post {
            isReady = true
            listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
        }
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        val code = if (isReady) BillingResponseCode.OK else BillingResponseCode.SERVICE_DISCONNECTED
        val owned = if (isReady) ownedPurchases else emptyList()
        main.post { listener.onQueryPurchasesResponse(BillingResult(code), owned) }
    }
}

class BillingResult(val responseCode: Int)

class Purchase(val products: List<String>, val purchaseToken: String, val purchaseState: Int = PurchaseState.PURCHASED) {
    object PurchaseState {
        const val PURCHASED = 1
    }
}

// Only in-app products are sold here, so the type selects nothing
class QueryPurchasesParams private constructor() {
    class Builder {
        fun setProductType(productType: String) = this
        fun build() = QueryPurchasesParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>)
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}
