/*
 * Parses reply data, expected as a JSON array of strings, into a List<String>; the TypeToken gives
 * Gson the element type.
 */
package com.alvira.datingapp.network.response.handler

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken

class UserImageResponseHandler : ResponseHandler<List<String>>() {
    override fun deserializeData(data: JsonElement): List<String> =
        Gson().fromJson<List<String>>(
            data,
            object : TypeToken<List<String>>() {}.type
        )
}
