/*
 * Parses reply data as a User; the nullable return type lets a null result from Gson reach the
 * caller.
 */
package com.alvira.datingapp.network.response.handler

import com.alvira.datingapp.storage.model.User
import com.google.gson.Gson
import com.google.gson.JsonElement

class UserOrNullResponseHandler : ResponseHandler<User?>() {
    override fun deserializeData(data: JsonElement): User? {
        return Gson().fromJson(data, User::class.java)
    }
}
