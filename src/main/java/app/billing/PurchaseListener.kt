package app.billing

import com.alvira.datingapp.storage.model.PurchasePack

/** What a PurchaseHandler reports: packs with store details, a finished flow, coins credited. */
interface PurchaseListener {
    fun onPacksLoaded(packs: ArrayList<PurchasePack>)
    fun onPacksLoadFailed()
    /** A flow ended without coins; error is set when the store failed rather than the user. */
    fun onPurchaseFinished(error: Boolean = false)
    fun onCoinsAdded(coinCount: Int)
}
