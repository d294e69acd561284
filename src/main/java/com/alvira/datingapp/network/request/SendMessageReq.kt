/*
 * Packs a batch of chat messages into one JSON array, sent as the single "messages" parameter of a
 * POST to the chat send endpoint, with SendMessageResponseHandler reading the reply. Each element
 * carries the recipient, text, client message id and shop item id, plus optional gif and resend
 * markers.
 */
package com.alvira.datingapp.network.request

import android.content.Context
import android.text.TextUtils

import com.alvira.datingapp.network.response.handler.SendMessageResponseHandler
import com.alvira.datingapp.network.response.model.SendMessageBackendResponse
import com.alvira.datingapp.storage.model.ChatMessage
import com.alvira.datingapp.storage.model.enums.ShopItemType
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

class SendMessageReq(context: Context, messages: List<ChatMessage>) : BaseRequest<SendMessageBackendResponse>(context, "POST", "/chat/sendMessage", SendMessageResponseHandler()) {
    init {
        val array = JsonArray()
        for (m in messages) {
            val messageObj = JsonObject()
            messageObj.add("foreignUserId", JsonPrimitive(m.foreignUserId))
            messageObj.add("message", JsonPrimitive(m.message))
            // A gif object is attached only to GIF-type messages with a non-empty giphyId; search
            // and slug are copied as they are.
            if (m.type == ShopItemType.GIF && !TextUtils.isEmpty(m.giphyId)) {
                val gifObj = JsonObject()
                gifObj.add("id", JsonPrimitive(m.giphyId))
                gifObj.add("search", JsonPrimitive(m.giphySearch))
                gifObj.add("slug", JsonPrimitive(m.giphySlug))
                messageObj.add("gif", gifObj)
            }
            messageObj.add("clientMessageId", JsonPrimitive(m.clientId))
            messageObj.add("shopItemId", JsonPrimitive(m.shopItemId))
            // A counter of 2 or more adds alreadySent true, while 0 or 1 leaves the key out
            // entirely.
            if (m.sendBackendAttemptCounter > 1) {
                messageObj.add("alreadySent", JsonPrimitive(true))
            }
            array.add(messageObj)
        }
        addParam("messages", array.toString())
    }
}
