// Stand-in for Google Play Billing (com.android.billingclient.api): no Play store. The client
// connects at once and has details for every SKU asked, priced as the backend stand-in lists the
// SKU (no price for one it does not list). A billing flow answers USER_CANCELED and buys nothing,
// unless a test has set BillingClient.testPurchaseSku to the SKU of that flow: then it is bought
// once (state PURCHASED) and owned until consumed. Purchase token: "play:<sku>:<random UUID>";
// original JSON {"orderId","productId","purchaseTime","purchaseToken"}; signature: Base64 (no wrap)
// of the SHA-256 of the original JSON's UTF-8 bytes.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.util.Base64
import org.json.JSONObject
import java.security.MessageDigest
import java.text.NumberFormat
import java.util.Currency
import java.util.UUID

class BillingResult(val responseCode: Int, val debugMessage: String = "")

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener { fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) }

fun interface ProductDetailsResponseListener { fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>) }

fun interface PurchasesResponseListener { fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>) }

fun interface ConsumeResponseListener { fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) }

class ProductDetails internal constructor(val productId: String, val productType: String, val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?) {
    /**
     * Returns the product ID; the real class gives the product's title as set in the Play Console.
     */
    val title: String get() = productId

    class OneTimePurchaseOfferDetails(val formattedPrice: String, val priceAmountMicros: Long, val priceCurrencyCode: String)
}

class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val products: List<String> get() = listOf(json.getString("productId"))
    val purchaseToken: String get() = json.getString("purchaseToken")
    val orderId: String get() = json.getString("orderId")
    /**
     * Always PURCHASED in this stub; the real class reads the state from the purchase JSON and can
     * report PENDING.
     */
    val purchaseState: Int get() = PurchaseState.PURCHASED

    object PurchaseState { const val PURCHASED = 1 }
}

class PendingPurchasesParams private constructor() {
    class Builder {
        fun enableOneTimeProducts() = this
        fun build() = PendingPurchasesParams()
    }

    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder {
            private var id = ""
            private var type = ""
            fun setProductId(productId: String) = apply { id = productId }
            fun setProductType(productType: String) = apply { type = productType }
            fun build() = Product(id, type)
        }

        companion object { @JvmStatic fun newBuilder() = Builder() }
    }

    class Builder {
        private var list = listOf<Product>()
        fun setProductList(productList: List<Product>) = apply { list = productList }
        fun build() = QueryProductDetailsParams(list)
    }

    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails) {
        class Builder {
            private var details: ProductDetails? = null
            fun setProductDetails(productDetails: ProductDetails) = apply { details = productDetails }
            fun build() = ProductDetailsParams(details!!)
        }

        companion object { @JvmStatic fun newBuilder() = Builder() }
    }

    class Builder {
        private var list = listOf<ProductDetailsParams>()
        fun setProductDetailsParamsList(productDetailsParamsList: List<ProductDetailsParams>) = apply { list = productDetailsParamsList }
        fun build() = BillingFlowParams(list)
    }

    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder {
        private var type = ""
        fun setProductType(productType: String) = apply { type = productType }
        fun build() = QueryPurchasesParams(type)
    }

    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
        fun build() = ConsumeParams(token)
    }

    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
    }

    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun endConnection() { isReady = false }

    private fun result(code: Int = BillingResponseCode.OK) = BillingResult(if (isReady) code else BillingResponseCode.SERVICE_DISCONNECTED)

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        // Real Play leaves products it does not know out of the returned list, where this stub
        // returns an entry for each one asked.
        val details = if (isReady) params.productList.map { ProductDetails(it.productId, it.productType, offer(it.productId)) } else emptyList()
        listener.onProductDetailsResponse(result(), details)
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        // The product type in params is ignored, so every query gets the same owned list; real
        // Play returns only purchases of the type asked.
        listener.onQueryPurchasesResponse(result(), if (isReady) owned.toList() else emptyList())
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val found = isReady && owned.removeAll { it.purchaseToken == params.purchaseToken }
        listener.onConsumeResponse(result(if (found) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken)
    }

    /** The flow starts (OK returned); its outcome reaches the PurchasesUpdatedListener. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!isReady) return result()
        val sku = params.productDetailsParamsList.firstOrNull()?.productDetails?.productId
        if (sku == null || sku != testPurchaseSku) {
            listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        } else {
            testPurchaseSku = null
            val json = JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseToken", "play:$sku:" + UUID.randomUUID()).toString()
            val digest = MessageDigest.getInstance("SHA-256").digest(json.toByteArray(Charsets.UTF_8))
            val purchase = Purchase(json, Base64.encodeToString(digest, Base64.NO_WRAP))
            backend.BackendServer.markPaid(purchase.purchaseToken, sku) // the backend stand-in credits only this
            owned.add(purchase)
            listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
        }
        return BillingResult(BillingResponseCode.OK)
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun enablePendingPurchases(params: PendingPurchasesParams) = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * Builds even without a listener or a call to enablePendingPurchases; the real builder
         * throws in both cases.
         */
        fun build() = BillingClient(listener)
    }

    companion object {
        /** Set by a test's own call: the next billing flow for this SKU buys it. */
        @JvmStatic var testPurchaseSku: String? = null

        /** The price the backend stand-in lists for the SKU (in EUR), as Play gives it. */
        private fun offer(sku: String) = backend.BackendServer.PACKS.firstOrNull { it.sku == sku }?.let {
            val euro = NumberFormat.getCurrencyInstance().apply { currency = Currency.getInstance("EUR") }
            ProductDetails.OneTimePurchaseOfferDetails(euro.format(it.price), Math.round(it.price * 1_000_000), "EUR")
        }

        /** The purchases the device's Play account owns and has not consumed. */
        private val owned = ArrayList<Purchase>()

        @JvmStatic fun newBuilder(context: Context) = Builder()
    }
}
