/*
 * Reports a failed coin purchase by POST to /shop/purchaseCoinsError, sending the same purchase
 * fields as PurchaseCoinsReq through addPurchaseParams; the answer is a Boolean.
 */
package com.alvira.datingapp.network.request

import android.content.Context
import com.alvira.datingapp.network.response.handler.BooleanResponseHandler
import com.alvira.datingapp.storage.model.Purchase

class PurchaseCoinsErrReq(context: Context, purchase: Purchase) : BaseRequest<Boolean>(context, "POST", "/shop/purchaseCoinsError", BooleanResponseHandler()) {
    init {
        addPurchaseParams(purchase)
    }
}
