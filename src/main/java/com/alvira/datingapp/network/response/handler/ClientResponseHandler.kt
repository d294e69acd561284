/*
 * Deserialises the response content into one Client object using Gson's default field mapping.
 */
package com.alvira.datingapp.network.response.handler

import com.alvira.datingapp.storage.model.Client
import com.google.gson.Gson
import com.google.gson.JsonElement

class ClientResponseHandler : ResponseHandler<Client>() {
    override fun deserializeData(data: JsonElement): Client {
        return Gson().fromJson(data, Client::class.java)
    }
}
