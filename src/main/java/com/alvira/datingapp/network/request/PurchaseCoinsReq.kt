/*
 * Sends a coin purchase by POST to /shop/purchaseCoins, and CoinResponseHandler turns the answer
 * into a PurchaseCoinsResponse. The purchase's fields become parameters through addPurchaseParams,
 * which PurchaseCoinsErrReq also calls.
 */
package com.alvira.datingapp.network.request

import android.content.Context
import com.alvira.datingapp.network.response.handler.CoinResponseHandler
import com.alvira.datingapp.network.response.model.PurchaseCoinsResponse
import com.alvira.datingapp.storage.model.Purchase

class PurchaseCoinsReq(context: Context, purchase: Purchase) : BaseRequest<PurchaseCoinsResponse>(context, "POST", "/shop/purchaseCoins", CoinResponseHandler()) {
    init {
        addPurchaseParams(purchase)
    }
}

/** The purchase's fields, as both the credit and the error report send them. */
fun BaseRequest<*>.addPurchaseParams(purchase: Purchase) {
    // Both purchase requests share these keys, so renaming or dropping one changes what both
    // endpoints receive; each value goes to addParam unchanged.
    addParam("paymentMethod", purchase.paymentMethod)
    addParam("transactionId", purchase.transactionId)
    addParam("sku", purchase.sku)
    addParam("data", purchase.data)
    addParam("signature", purchase.signature)
    addParam("price", purchase.price)
    addParam("currency", purchase.currency)
}
