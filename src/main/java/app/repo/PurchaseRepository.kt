/*
 * Loads purchase packs from the server, caches the unfiltered pack list in the local database and
 * picks one pack out of a result for the caller. loadPacks and getPackBySku both go through
 * fetchPackInfo. Its PurchaseInfoListener stores the packs and forwards the whole PurchaseInfo to
 * a wrapping callback. PurchaseInfoCallback then picks a default pack, and PackBySkuCallback looks
 * one up by sku. Payment URLs, purchase submission and error reports are single requests passed to
 * call.
 */
package app.repo

import android.content.Context
import android.text.TextUtils
import com.alvira.datingapp.network.request.GetPaymentUrl
import com.alvira.datingapp.network.request.GetPurchaseInfo
import com.alvira.datingapp.network.request.PurchaseCoinsErrReq
import com.alvira.datingapp.network.request.PurchaseCoinsReq
import com.alvira.datingapp.network.response.ResponseListener
import com.alvira.datingapp.network.response.model.PurchaseInfo
import com.alvira.datingapp.storage.db.AppDatabase
import com.alvira.datingapp.storage.model.Purchase
import com.alvira.datingapp.storage.model.PurchasePack
import dao.DaoPurchase

class PurchaseRepository(context: Context) : BaseRepository(context) {
    fun loadPacks(callback: ResultCallback<Any?>) {
        execute { ->
            fetchPackInfo(PurchaseInfoCallback(callback))
        }
    }

    /**
     * The local pack table is checked first. Only on a miss is the server asked, with the sku as
     * filter, and that filtered answer is not cached.
     */
    fun getPackBySku(sku: String, callback: ResultCallback<Any?>) {
        execute { ->
            val pack: PurchasePack? = AppDatabase.get(context).purchaseDao.findBySku(sku)
            if (pack != null) {
                callback.dispatchResult(pack)
                return@execute
            }
            fetchPackInfo(PackBySkuCallback(sku, callback), sku)
        }
    }

    /**
     * An empty sku asks for every pack, and PurchaseInfoListener caches the packs only in that
     * case.
     */
    fun fetchPackInfo(callback: ResultCallback<Any?>, sku: String = "") {
        execute { ->
            GetPurchaseInfo(context, sku).call(PurchaseInfoListener(sku, this, callback))
        }
    }

    fun getPaymentUrl(type: String, sku: String, callback: ResultCallback<Any?>) {
        call(GetPaymentUrl(context, type, sku), callback)
    }

    fun reportPurchaseError(purchase: Purchase) {
        // No callback is passed, so the outcome of the error report is not returned to the caller.
        call(PurchaseCoinsErrReq(context, purchase))
    }

    fun submitPurchase(purchase: Purchase, callback: ResultCallback<Any?>) {
        call(PurchaseCoinsReq(context, purchase), callback)
    }

    /**
     * Shared by both pack lookups, it writes to the database through repo's context. It forwards
     * the whole PurchaseInfo, so the wrapping callback decides which pack to return.
     */
    class PurchaseInfoListener(
        private val sku: String?,
        repo: PurchaseRepository,
        callback: ResultCallback<Any?>
    ) : ResponseListener<PurchaseInfo> {
        private val repo: PurchaseRepository
        private val callback: ResultCallback<Any?>
        override fun onFinish(result: PurchaseInfo) {
            // Only a full pack list (no sku filter) is cached locally
            if (TextUtils.isEmpty(sku)) {
                val dao: DaoPurchase = AppDatabase.get(repo.context).purchaseDao
                for (pack in result.packs) {
                    dao.insert(pack!!)
                }
            }
            callback.dispatchResult(result)
        }

        override fun onBackendError(errors: List<*>) {
            callback.dispatchErrors(errors)
        }

        override fun onRequestError(e: Exception?) {
            callback.dispatchException(e)
        }

        init {
            this.repo = repo
            this.callback = callback
        }
    }

    class PurchaseInfoCallback(private val callback: ResultCallback<Any?>) :
        ResultCallback<Any?>() {
        override fun onFirstResult(data: Any?) {
            pickDefaultPack(data as PurchaseInfo)
        }

        override fun onStart() {
            callback.dispatchException(null)
        }

        /**
         * With an empty pack list nothing is dispatched. Otherwise the first pack whose viewInfo
         * is "1" wins.
         */
        fun pickDefaultPack(info: PurchaseInfo) {
            if (!info.packs.isEmpty()) {
                val tp: MutableList<PurchasePack?> = ArrayList()
                for (i in info.packs) {
                    if ("1" == i.viewInfo) {
                        tp.add(i)
                    }
                }
                var pack: PurchasePack? = null
                if (!tp.isEmpty()) {
                    pack = tp[0]
                }
                // No highlighted pack: fall back to one from the middle of the list
                if (pack == null) {
                    // Example: 4 packs give ceil(2.0) = 2, so index 2. 5 packs give ceil(2.5) = 3.
                    // 1 pack gives ceil(0.5) = 1, which is capped at size - 1, so index 0.
                    pack = info.packs[Math.ceil((info.packs.size / 2.0f).toDouble())
                        .toInt().coerceAtMost(info.packs.size - 1)]
                }
                callback.dispatchResult(pack)
            }
        }
    }

    class PackBySkuCallback(private val sku: String?, private val callback: ResultCallback<Any?>) :
        ResultCallback<Any?>() {
        override fun onFirstResult(data: Any?) {
            findPackBySku(data as PurchaseInfo)
        }

        override fun onStart() {
            callback.dispatchResult(null)
        }

        /**
         * Returns the first pack whose sku equals the requested one, or null when none matches, so
         * this method dispatches exactly one result.
         */
        fun findPackBySku(info: PurchaseInfo) {
            for (pack in info.packs) {
                if (pack.sku == sku) {
                    callback.dispatchResult(pack)
                    return
                }
            }
            callback.dispatchResult(null)
        }
    }
}
