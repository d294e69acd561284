package com.alvira.datingapp.network.request

import android.content.Context
import com.alvira.datingapp.network.response.handler.BooleanResponseHandler
import com.alvira.datingapp.storage.model.Purchase

class PurchaseCoinsErrReq(context: Context, purchase: Purchase) : BaseRequest<Boolean>(context, "POST", "/shop/purchaseCoinsError", BooleanResponseHandler()) {
    init {
        addParam("paymentMethod", purchase.paymentMethod)
        addParam("transactionId", purchase.transactionId)
        addParam("sku", purchase.sku)
        addParam("data", purchase.data)
        addParam("signature", purchase.signature)
        addParam("price", purchase.price)
        addParam("currency", purchase.currency)
    }
}
