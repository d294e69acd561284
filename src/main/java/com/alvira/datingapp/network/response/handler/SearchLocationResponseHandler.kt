/*
 * Turns response JSON into a list of SearchLocation objects by overriding the base handler's
 * deserialization step with Gson.
 */
package com.alvira.datingapp.network.response.handler

import com.alvira.datingapp.storage.model.SearchLocation
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken

class SearchLocationResponseHandler : ResponseHandler<List<SearchLocation>>() {
    override fun deserializeData(data: JsonElement): List<SearchLocation> {
        // The anonymous TypeToken subclass keeps the generic List element type, which erasure
        // would otherwise drop.
        val type = object : TypeToken<List<SearchLocation>>() {}.type
        return Gson().fromJson(data, type)
    }
}
