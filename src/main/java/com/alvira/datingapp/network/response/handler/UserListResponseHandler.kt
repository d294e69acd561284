/*
 * Parses a JSON array into a List<User>; the anonymous TypeToken subclass keeps the element type
 * past erasure, so Gson builds User objects.
 */
package com.alvira.datingapp.network.response.handler

import com.alvira.datingapp.storage.model.User
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken

class UserListResponseHandler : ResponseHandler<List<User>>() {
    override fun deserializeData(data: JsonElement): List<User> =
        Gson().fromJson<List<User>>(
            data,
            object : TypeToken<List<User>>() {}.type
        )
}
