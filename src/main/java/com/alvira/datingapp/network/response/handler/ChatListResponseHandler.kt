/*
 * Reads a chat list that may arrive either as a bare array or wrapped in an object under "chats".
 */
package com.alvira.datingapp.network.response.handler

import com.alvira.datingapp.storage.model.Chat
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken

class ChatListResponseHandler : ResponseHandler<List<Chat>>() {
    override fun deserializeData(data: JsonElement): List<Chat> {
        val type = object : TypeToken<List<Chat>>() {}.type
        val json: JsonElement
        // An object holding "chats" is unwrapped to that array; anything else goes to Gson
        // unchanged.
        if (data.isJsonObject && data.asJsonObject.has("chats")) {
            json = data.asJsonObject.get("chats").asJsonArray
        } else {
            json = data
        }
        return Gson().fromJson(json, type)
    }
}
