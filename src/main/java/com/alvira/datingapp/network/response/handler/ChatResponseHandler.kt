/*
 * Deserialises the response content into a single Chat, using a new Gson instance per call.
 */
package com.alvira.datingapp.network.response.handler

import com.alvira.datingapp.storage.model.Chat
import com.google.gson.Gson
import com.google.gson.JsonElement

class ChatResponseHandler : ResponseHandler<Chat>() {
    override fun deserializeData(data: JsonElement): Chat {
        return Gson().fromJson(data, Chat::class.java)
    }
}
