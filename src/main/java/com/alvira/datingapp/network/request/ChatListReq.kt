/*
 * Builds chat list GET requests: the first constructor asks /chat/getChatList for active chats, 20
 * per page, and the second asks /chat/getChatListNew for chats up to maxTimestamp with a
 * caller-chosen limit. Both parse the reply with ChatListResponseHandler, and the companion
 * functions only name the two forms.
 */
package com.alvira.datingapp.network.request

import android.content.Context
import com.alvira.datingapp.network.response.handler.ChatListResponseHandler
import com.alvira.datingapp.storage.model.Chat

class ChatListReq : BaseRequest<List<Chat>> {

    constructor(context: Context): super(
        context,
        "GET",
        "/chat/getChatList",
        ChatListResponseHandler()
    ) {
        addParam("activeChats", true)
        addParam("limit", 20)
    }

    constructor(context: Context, maxTimestamp: Long, limit: Int = 20): super(
        context,
        "GET",
        "/chat/getChatListNew",
        ChatListResponseHandler()
    ) {
        addParam("maxTimestamp", maxTimestamp)
        addParam("limit", limit)
    }

    companion object {
        fun getActive(context: Context) = ChatListReq(context)
        fun getAll(context: Context, maxTimestamp: Long, limit: Int = 20) = ChatListReq(context, maxTimestamp, limit)
    }

}
