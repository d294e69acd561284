/*
 * Connects the Google Play Billing library to the shared purchase flow: it builds and connects a
 * BillingClient on demand, loads prices for packs, launches purchase flows, and turns Play
 * purchases into stored purchase records. Every Play call goes through withBillingClient, which
 * passes a ready client to a ClientCallback or reports it unavailable. Purchases arrive through
 * onPurchasesUpdated after a flow or through queryInAppPurchases, and both feed processPurchase,
 * which builds a record, then verifies purchased ones and reports the rest. pendingPack is set
 * when a flow starts and cleared after the next purchase update, so its sku and price can fill
 * records for that flow.
 */
package app.billing

import android.app.Activity
import android.text.TextUtils
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.PurchasesUpdatedListener
import app.repo.PurchaseRepository
import app.repo.ResultCallback
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.alvira.datingapp.network.response.model.PaymentMethod
import com.alvira.datingapp.storage.model.PurchasePack

class GooglePurchaseHandler(activity: Activity, method: PaymentMethod) :
    PurchaseHandler(activity, method), PurchasesUpdatedListener {

    /**
     * Null until the first Play call and again after release; this handler itself is registered as
     * its purchase listener.
     */
    private var billingClient: BillingClient? = null
    /**
     * Pack of the most recently launched flow; set in launchPurchase and cleared in
     * onPurchasesUpdated or when the client is unavailable.
     */
    private var pendingPack: PurchasePack? = null

    /**
     * On first use, creates the client with pending one-time purchases enabled, then connects it
     * if needed. onReady is called only when the client is ready and the activity is not
     * finishing. Setup ending without a ready client, a service disconnect, or a finishing
     * activity all go to onUnavailable.
     */
    private fun withBillingClient(callback: ClientCallback) {
        if (billingClient == null) {
            val params = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases(params)
                .setListener(this)
                .build()
        }
        val client = billingClient
        if (client == null) {
            callback.onUnavailable()
            return
        }
        if (!client.isReady) {
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(res: BillingResult) {
                    // Reads the field rather than the captured client, so a client that release
                    // cleared during connection counts as unavailable.
                    if (activity == null || activity.isFinishing || billingClient == null || !billingClient!!.isReady) {
                        callback.onUnavailable()
                        return
                    }
                    callback.onReady(billingClient!!)
                }

                override fun onBillingServiceDisconnected() {
                    callback.onUnavailable()
                }
            })
        } else if (activity == null || activity.isFinishing) {
            callback.onUnavailable()
        } else {
            callback.onReady(client)
        }
    }

    // Build a purchase record with SKU/price info so we can verify with backend.
    private fun processPurchase(purchase: Purchase) {
        buildPurchaseRecord(purchase, object : PurchaseCallback {
            // A purchase with no resolvable sku gets no record and is not reported anywhere.
            override fun onMissing() {}

            override fun onPurchase(purchase: com.alvira.datingapp.storage.model.Purchase) {
                if (purchase.state == 1) { // PURCHASED
                    verifyPurchase(purchase)
                } else {
                    // Other Play states, such as pending, are sent to the backend through
                    // recordPurchase instead of being verified.
                    recordPurchase(purchase)
                }
            }
        })
    }

    /**
     * Takes the product id at index (the first by default), falling back to pendingPack's sku when
     * the purchase lists fewer products. Price, currency and adjust token come from pendingPack
     * when its sku matches, else from the stored pack in the repository, else from Play product
     * details. If the client is unavailable, the record is passed on without a price.
     */
    private fun buildPurchaseRecord(purchase: Purchase, callback: PurchaseCallback, index: Int = 0) {
        val sku = if (purchase.products.size > index) purchase.products[index] else pendingPack?.sku
        if (!TextUtils.isEmpty(sku)) {
            val purchase1 = com.alvira.datingapp.storage.model.Purchase()
            purchase1.paymentMethod = "google"
            purchase1.transactionId = purchase.purchaseToken
            purchase1.sku = sku!!
            purchase1.data = purchase.originalJson
            purchase1.signature = purchase.signature
            purchase1.state = purchase.purchaseState
            val pending = pendingPack
            // pendingPack is read here synchronously, before onPurchasesUpdated clears it.
            if (pending != null && pending.sku == sku) {
                purchase1.price = pending.price
                purchase1.currency = pending.currency
                purchase1.adjustToken = pending.adjustToken
                callback.onPurchase(purchase1)
                return
            }
            PurchaseRepository(activity).getPackBySku(sku, object : ResultCallback<PurchasePack?>() {
                override fun onFirstResult(data: PurchasePack?) {
                    if (data != null) {
                        purchase1.price = data.price
                        purchase1.currency = data.currency
                        purchase1.adjustToken = data.adjustToken
                        callback.onPurchase(purchase1)
                    } else {
                        // Fallback to querying product details from Play
                        withBillingClient(object : ClientCallback {
                            override fun onUnavailable() {
                                callback.onPurchase(purchase1)
                            }

                            override fun onReady(client: BillingClient) {
                                val productList = listOf(
                                    QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(sku)
                                        .setProductType("inapp")
                                        .build()
                                )
                                val params = QueryProductDetailsParams.newBuilder()
                                    .setProductList(productList)
                                    .build()
                                client.queryProductDetailsAsync(params) { _, productDetailsList ->
                                    for (f in productDetailsList) {
                                        if (f.productId == sku) {
                                            val offer = f.oneTimePurchaseOfferDetails
                                            // Play prices are in micros, so 4990000 becomes 4.99;
                                            // a missing one-time offer gives 0.0 and an empty
                                            // currency.
                                            purchase1.price = (offer?.priceAmountMicros ?: 0L).toDouble() / 1_000_000
                                            purchase1.currency = offer?.priceCurrencyCode ?: ""
                                        }
                                    }
                                    // Runs once after the loop whatever the result code, so a
                                    // product that did not match leaves price and currency unset.
                                    callback.onPurchase(purchase1)
                                }
                            }
                        })
                    }
                    super.onFirstResult(data)
                }
            })
        } else {
            callback.onMissing()
        }
    }

    // Query owned in-app purchases and process each one.
    fun queryInAppPurchases(force: Boolean = false) {
        // Purchases are processed only for response code 0 with a non-empty list. With force set,
        // an error or empty result still tells the listener the purchase finished; without it,
        // nothing is reported.
        withBillingClient(object : ClientCallback {
            override fun onUnavailable() {}

            override fun onReady(client: BillingClient) {
                val params = QueryPurchasesParams.newBuilder()
                    .setProductType("inapp")
                    .build()
                client.queryPurchasesAsync(params) { billingResult, purchases ->
                    if (billingResult.responseCode == 0 && !purchases.isEmpty()) {
                        for (purchase in purchases) {
                            processPurchase(purchase)
                        }
                    } else if (force) {
                        listener?.onPurchaseFinished()
                    }
                }
            }
        })
    }

    // Purchase updates coming from Google Play callbacks.
    override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
        // Response code 0 is OK. Every returned purchase is processed, whether or not it belongs
        // to pendingPack.
        if (billingResult.responseCode == 0 && list != null && !list.isEmpty()) {
            for (purchase in list) {
                processPurchase(purchase)
            }
        } else if (billingResult.responseCode == 7) {
            // Already owned, re-query to deliver purchase record.
            queryInAppPurchases(true)
        } else {
            // Codes 2 and above pass true. Codes below 2, which include user cancel (1) and the
            // negative error codes, pass false.
            listener?.onPurchaseFinished(billingResult.responseCode >= 2)
        }
        // Cleared on every update. In the already-owned path the re-query runs asynchronously, so
        // its records cannot take price data from pendingPack.
        pendingPack = null
    }

    /**
     * A pack whose Play details were never loaded by fetchProductDetails is ignored, and the
     * listener is not called.
     */
    override fun launchPurchase(pack: PurchasePack, coins: Int) {
        val details = pack.details
        if (details == null) {
            return
        }
        // Set before connecting so the matching purchase update can copy its price, currency and
        // adjust token.
        pendingPack = pack
        withBillingClient(object : ClientCallback {
            override fun onUnavailable() {
                pendingPack = null
                listener?.onPurchaseFinished(true)
            }

            override fun onReady(client: BillingClient) {
                val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(details)
                    .build()
                val flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(listOf(productParams))
                    .build()
                // The purchase outcome arrives later in onPurchasesUpdated.
                client.launchBillingFlow(activity, flowParams)
            }
        })
    }

    /**
     * Calls without force, so an empty or failed query notifies nobody.
     */
    override fun checkForPurchases(i: Int) {
        // For Google, retrieve inapp purchases to consume them
        queryInAppPurchases()
    }

    /**
     * Ends the connection and drops the client, so a later call builds and connects a fresh one.
     */
    override fun release() {
        super.release()
        if (billingClient != null) {
            billingClient!!.endConnection()
        }
        billingClient = null
    }

    // Consume the purchase token with Play.
    override fun consumePurchase(purchase: com.alvira.datingapp.storage.model.Purchase) {
        // Consuming the token lets the same in-app product be bought again. If the client is
        // unavailable nothing is done, and the consume result is not examined.
        withBillingClient(object : ClientCallback {
            override fun onUnavailable() {}

            override fun onReady(client: BillingClient) {
                val params = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.transactionId)
                    .build()
                client.consumeAsync(params) { _, _ -> }
            }
        })
    }

    // Pull product details for our packs from Play using skuId/sku values.
    override fun fetchProductDetails(packs: ArrayList<PurchasePack>) {
        // Keeps only packs whose sku matches a returned product, in the order of packs. Currency,
        // price, title and details are written into those pack objects in place. A failed query or
        // an unavailable client reports a load failure.
        withBillingClient(object : ClientCallback {
            override fun onUnavailable() {
                onPacksLoadFailed()
            }

            override fun onReady(client: BillingClient) {
                val skus = extractSkus(packs)
                // Every pack must have a non-null sku, since each one is asserted non-null here.
                val productList = ArrayList(skus.map { sku ->
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(sku!!)
                        .setProductType("inapp")
                        .build()
                })
                val params = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build()

                client.queryProductDetailsAsync(params) { billingResult, productDetailsList ->
                    if (billingResult.responseCode == 0) {
                        val packsLoaded = ArrayList<PurchasePack>()
                        for (pack in packs) {
                            for (f in productDetailsList) {
                                if (pack.sku == f.productId) {
                                    val offer = f.oneTimePurchaseOfferDetails
                                    pack.currency = offer?.priceCurrencyCode ?: ""
                                    pack.price = (offer?.priceAmountMicros ?: 0L).toDouble() / 1_000_000
                                    pack.title = f.title
                                    pack.details = f
                                    packsLoaded.add(pack)
                                }
                            }
                        }
                        onPacksLoaded(packsLoaded)
                    } else {
                        onPacksLoadFailed()
                    }
                }
            }
        })
    }

}
