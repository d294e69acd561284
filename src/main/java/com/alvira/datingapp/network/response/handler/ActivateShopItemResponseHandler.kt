/*
 * Maps the response content straight onto an ActivateShopItemResponse with Gson, adding no checks
 * beyond those ResponseHandler makes first.
 */
package com.alvira.datingapp.network.response.handler

import com.alvira.datingapp.network.response.model.ActivateShopItemResponse
import com.google.gson.Gson
import com.google.gson.JsonElement

class ActivateShopItemResponseHandler : ResponseHandler<ActivateShopItemResponse>() {
    override fun deserializeData(data: JsonElement): ActivateShopItemResponse = Gson().fromJson(data, ActivateShopItemResponse::class.java)
}
