/*
 * Parses reply data into a single User with a new Gson instance and declares the result non-null.
 */
package com.alvira.datingapp.network.response.handler

import com.alvira.datingapp.storage.model.User
import com.google.gson.Gson
import com.google.gson.JsonElement

class UserResponseHandler : ResponseHandler<User>() {
    override fun deserializeData(data: JsonElement): User {
        return Gson().fromJson(data, User::class.java)
    }
}
