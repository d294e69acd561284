/*
 * Carries a sent message's chat id, message id and timestamp from the reply, plus a list of error
 * codes read from the key "e".
 */
package com.alvira.datingapp.network.response.model

import com.google.gson.annotations.SerializedName

class MessageResponse {
    @SerializedName("e") var errors: List<Int> = emptyList()
    @SerializedName("chatId") var chatId: Long = 0
    @SerializedName("messageId") var messageId: Long = 0
    @SerializedName("timestamp") var timestamp: Long = 0
}
