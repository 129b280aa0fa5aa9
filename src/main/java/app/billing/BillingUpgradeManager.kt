/*
 * Decides free or Pro from the store's record of in-app purchases and reports the outcome to the
 * UpgradeManager base through onVersionChecked, setState and setReady. startPurchaseFlow connects
 * the billing client, and a successful setup leads to queryPurchases, which connects first when
 * the client is not ready. Purchase updates from the listener re-run the same query.
 * recheckVersion limits queries to one per hour unless forced, using the time stored after each
 * query result.
 */
package app.billing

import android.content.Context
import app.iap.UpgradeManager
import app.iap.appInfo
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams

/**
 * Upgrade check over the store's billing client: the upgrade SKU owned in-app means Pro.
 */
class BillingUpgradeManager(context: Context, version: Int) : UpgradeManager(context, version) {

    /**
     * Built on the application context; the purchases-updated listener ignores its arguments and
     * queries the owned purchases again instead.
     */
    private val client = BillingClient.newBuilder(getAppContext())
        .setListener { _, _ -> queryPurchases() }
        .enablePendingPurchases()
        .build()

    override fun isPurchaseAvailable(): Boolean = client.isReady

    override fun startPurchaseFlow() {
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingResponseCode.OK) {
                    queryPurchases()
                } else if (!isReady()) {
                    // No store: a saved purchase still counts, else free
                    if (!checkSavedPurchase()) onVersionChecked(0)
                    setReady(true)
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    override fun queryPurchases() {
        // When not connected, this connects first, and the setup callback calls back into this
        // method on success.
        if (!client.isReady) return startPurchaseFlow()
        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        client.queryPurchasesAsync(params) { result, purchases ->
            val sku = getAppContext().appInfo.upgradeSku
            // Only a PURCHASED purchase of the upgrade SKU counts, so a pending purchase leaves
            // the user on the free path.
            val owned = purchases.firstOrNull { sku in it.products && it.purchaseState == Purchase.PurchaseState.PURCHASED }
            if (result.responseCode == BillingResponseCode.OK && owned != null) {
                savePurchaseToken(owned.purchaseToken)
                onVersionChecked(1)
            } else if (!checkSavedPurchase()) {
                // Only the first check runs the free setup
                if (!isReady()) onVersionChecked(0) else setState(0)
            }
            setLastCheckTime(System.currentTimeMillis())
            setReady(true)
        }
    }

    override fun recheckVersion(forceVerify: Boolean) {
        // 3600_000 ms is one hour: a check 30 minutes after the last one is skipped unless
        // forceVerify is set.
        if (forceVerify || System.currentTimeMillis() - getLastCheckTime() > 3600_000) queryPurchases()
    }
}
