/*
 * Converts the content array into a list of Hotspot; the TypeToken carries the element type so
 * Gson creates Hotspot objects.
 */
package com.alvira.datingapp.network.response.handler

import com.alvira.datingapp.storage.model.Hotspot
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken

class HotspotsResponseHandler : ResponseHandler<List<Hotspot>>() {
    override fun deserializeData(data: JsonElement): List<Hotspot> {
        val type = object : TypeToken<List<Hotspot>>() {}.type
        return Gson().fromJson(data, type)
    }
}
