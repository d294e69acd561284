package app.billing

import com.android.billingclient.api.BillingClient

/** Answer of GooglePurchaseHandler.withBillingClient: a connected client, or none. */
interface ClientCallback {
    fun onReady(client: BillingClient)
    fun onUnavailable()
}
