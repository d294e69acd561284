/*
 * Asks by GET to /shop/getPaymentUrl for the payment URL of one sku and type, both sent as given;
 * PaymentUrlResponseHandler yields a PaymentUrlResponse.
 */
package com.alvira.datingapp.network.request

import android.content.Context
import com.alvira.datingapp.network.response.handler.PaymentUrlResponseHandler
import com.alvira.datingapp.network.response.model.PaymentUrlResponse

class GetPaymentUrl(context: Context, type: String, sku: String) : BaseRequest<PaymentUrlResponse>(context, "GET", "/shop/getPaymentUrl", PaymentUrlResponseHandler()) {
    init {
        addParam("type", type)
        addParam("sku", sku)
    }
}
