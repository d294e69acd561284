/*
 * Converts the content array into a list of ShopItem, using a TypeToken so Gson builds ShopItem
 * elements rather than generic maps.
 */
package com.alvira.datingapp.network.response.handler

import com.alvira.datingapp.storage.model.ShopItem
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken

class GetShopItemsResponseHandler : ResponseHandler<List<ShopItem>>() {
    override fun deserializeData(data: JsonElement): List<ShopItem> {
        val type = object : TypeToken<List<ShopItem>>() {}.type
        return Gson().fromJson(data, type)
    }
}
