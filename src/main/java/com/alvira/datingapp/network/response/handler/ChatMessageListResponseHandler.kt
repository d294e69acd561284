/*
 * Converts the content array into a list of ChatMessage; the TypeToken subclass keeps the element
 * type, which a plain class literal would lose to erasure.
 */
package com.alvira.datingapp.network.response.handler

import com.alvira.datingapp.storage.model.ChatMessage
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken

class ChatMessageListResponseHandler : ResponseHandler<List<ChatMessage>>() {
    override fun deserializeData(data: JsonElement): List<ChatMessage> {
        val type = object : TypeToken<List<ChatMessage>>() {}.type
        return Gson().fromJson(data, type)
    }
}
