/*
 * Deserialises the response content into a PaymentUrlResponse, with Gson filling the fields whose
 * names match the JSON keys.
 */
package com.alvira.datingapp.network.response.handler

import com.alvira.datingapp.network.response.model.PaymentUrlResponse
import com.google.gson.Gson
import com.google.gson.JsonElement

class PaymentUrlResponseHandler : ResponseHandler<PaymentUrlResponse>() {
    override fun deserializeData(data: JsonElement): PaymentUrlResponse {
        return Gson().fromJson(data, PaymentUrlResponse::class.java)
    }
}
