/*
 * Turns the response content into a PurchaseCoinsResponse by direct Gson mapping; errors and side
 * data are already handled in ResponseHandler.
 */
package com.alvira.datingapp.network.response.handler

import com.alvira.datingapp.network.response.model.PurchaseCoinsResponse
import com.google.gson.Gson
import com.google.gson.JsonElement

class CoinResponseHandler : ResponseHandler<PurchaseCoinsResponse>() {
    override fun deserializeData(data: JsonElement): PurchaseCoinsResponse {
        return Gson().fromJson(data, PurchaseCoinsResponse::class.java)
    }
}
