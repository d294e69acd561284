package app.billing

import com.alvira.datingapp.storage.model.Purchase

/** Answer of GooglePurchaseHandler.buildPurchaseRecord: the record, or no SKU to build it from. */
interface PurchaseCallback {
    fun onPurchase(purchase: Purchase)
    fun onMissing()
}
