/*
 * Turns the data part of a send-message reply into a SendMessageBackendResponse, using a new Gson
 * instance on each call.
 */
package com.alvira.datingapp.network.response.handler

import com.alvira.datingapp.network.response.model.SendMessageBackendResponse
import com.google.gson.Gson
import com.google.gson.JsonElement

class SendMessageResponseHandler : ResponseHandler<SendMessageBackendResponse>() {
    override fun deserializeData(data: JsonElement): SendMessageBackendResponse {
        return Gson().fromJson(data, SendMessageBackendResponse::class.java)
    }
}
