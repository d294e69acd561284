/*
 * Deletes the chat with one other user by POST to /chat/deleteChat, naming that user by
 * foreignUserId; BooleanResponseHandler gives the outcome.
 */
package com.alvira.datingapp.network.request

import android.content.Context
import com.alvira.datingapp.network.response.handler.BooleanResponseHandler

class DeleteChatReq(context: Context, foreignUserId: String) : BaseRequest<Boolean>(context, "POST", "/chat/deleteChat", BooleanResponseHandler()) {
    init {
        addParam("foreignUserId", foreignUserId)
    }
}
