/*
 * Base class shared by the purchase handlers for each payment method. It holds the listener and
 * the loaded packs, submits purchase records to the backend, and leaves store calls to subclasses.
 * loadPacks should run first, because it stores the listener that every later result is reported
 * to. Subclasses report product loading through onPacksLoaded or onPacksLoadFailed and pass
 * purchase records to verifyPurchase or recordPurchase.
 */
package app.billing

import android.app.Activity
import app.analytics.Analytics
import app.repo.PurchaseRepository
import app.repo.ResultCallback
import com.alvira.datingapp.network.response.ErrorCodes
import com.alvira.datingapp.network.response.model.PaymentMethod
import com.alvira.datingapp.network.response.model.PurchaseCoinsResponse
import com.alvira.datingapp.storage.model.Purchase
import com.alvira.datingapp.storage.model.PurchasePack

abstract class PurchaseHandler(
    protected val activity: Activity, method: PaymentMethod
) {
    var paymentMethod: PaymentMethod = method
        private set
    var loadedPacks: ArrayList<PurchasePack>? = null
        private set
    /**
     * Stays null until loadPacks, and every listener call is null-safe, so results before that are
     * dropped.
     */
    protected var listener: PurchaseListener? = null
        private set

    fun updatePaymentMethod(method: PaymentMethod) {
        // A method of a different type is ignored, so the handler keeps serving its original
        // payment type.
        if (method.type == paymentMethod.type) {
            paymentMethod = method
        }
    }

    // Store the listener and load product details for the packs.
    fun loadPacks(packs: ArrayList<PurchasePack>, listener: PurchaseListener) {
        this.listener = listener
        fetchProductDetails(packs)
    }

    abstract fun launchPurchase(pack: PurchasePack, coins: Int)

    // Send purchase to backend for validation and coin allocation.
    fun verifyPurchase(purchase: Purchase) {
        // On success, stores the euro amount, tracks the purchase, consumes it, then reports the
        // coin count. The listener's purchase-finished call is made from onStart, not after the
        // backend answers.
        PurchaseRepository(activity).submitPurchase(purchase, object : ResultCallback<PurchaseCoinsResponse>() {
            override fun onReceive(data: PurchaseCoinsResponse) {
                purchase.amountEur = data.amountEur
                trackPurchase(purchase)
                consumePurchase(purchase)
                listener?.onCoinsAdded(data.coinCount)
            }

            override fun onStart() {
                listener?.onPurchaseFinished()
            }

            override fun onErrors(errorCodes: List<Int>) {
                // A duplicate is consumed without reporting coins. Other errors leave the purchase
                // unconsumed, so it stays among the owned purchases.
                if (errorCodes.contains(ErrorCodes.PURCHASE_ALREADY_EXISTS.errorNumber)) {
                    // Backend already has this purchase; consume it.
                    consumePurchase(purchase)
                }
            }
        })
    }

    fun recordPurchase(purchase: Purchase) {
        PurchaseRepository(activity).reportPurchaseError(purchase)
    }

    protected abstract fun fetchProductDetails(packs: ArrayList<PurchasePack>)
    abstract fun checkForPurchases(i: Int = 1)
    open fun consumePurchase(purchase: Purchase) {}

    open fun release() {}

    protected fun onPacksLoaded(packs: ArrayList<PurchasePack>) {
        loadedPacks = packs
        listener?.onPacksLoaded(packs)
    }

    protected fun onPacksLoadFailed() {
        // Set to an empty list rather than null, so loadedPacks is non-null after any load attempt
        // finishes.
        loadedPacks = ArrayList()
        listener?.onPacksLoadFailed()
    }

    protected fun extractSkus(packs: ArrayList<PurchasePack>): ArrayList<String?> {
        val skus = ArrayList<String?>()
        for (pack in packs) {
            skus.add(pack.sku)
        }
        return skus
    }

    fun trackPurchase(purchase: Purchase) {
        Analytics.trackPurchase(activity, purchase)
    }
}
