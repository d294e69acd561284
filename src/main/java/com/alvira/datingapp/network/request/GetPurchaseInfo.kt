/*
 * Fetches purchase information for one sku by GET to /shop/getPurchaseInfo;
 * PurchaseInfoResponseHandler turns the answer into a PurchaseInfo object.
 */
package com.alvira.datingapp.network.request

import android.content.Context
import com.alvira.datingapp.network.response.handler.PurchaseInfoResponseHandler
import com.alvira.datingapp.network.response.model.PurchaseInfo

class GetPurchaseInfo(context: Context, sku: String) : BaseRequest<PurchaseInfo>(context, "GET", "/shop/getPurchaseInfo", PurchaseInfoResponseHandler()) {
    init {
        addParam("sku", sku)
    }
}
