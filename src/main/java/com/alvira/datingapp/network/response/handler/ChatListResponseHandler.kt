package com.alvira.datingapp.network.response.handler

import com.alvira.datingapp.storage.model.Chat
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken

class ChatListResponseHandler : ResponseHandler<List<Chat>>() {
    override fun deserializeData(data: JsonElement): List<Chat> {
        val type = object : TypeToken<List<Chat>>() {}.type
        val json: JsonElement
        val gson: Gson
        if (data.isJsonObject && data.asJsonObject.has("chats")) {
            gson = Gson()
            json = data.asJsonObject.get("chats").asJsonArray
        } else {
            gson = Gson()
            json = data
        }
        return gson.fromJson(json, type)
    }
}
