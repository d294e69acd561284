/*
 * Maps one chat entry from JSON, together with the foreign user and a preview of the last message.
 * `isActive` checks the `activeTo` time against the clock. `setLastMessage` refreshes the preview
 * fields, and `fromUser` creates a local chat for a user before any server id exists.
 */
package com.alvira.datingapp.storage.model

import com.google.gson.annotations.SerializedName

class Chat {

    @SerializedName("chatId")
    var chatId: Long = 0

    /**
     * Compared with `System.currentTimeMillis()`, so it is read as epoch milliseconds.
     */
    @SerializedName("activeTo")
    var active: Long = 0

    @SerializedName("user")
    var user = User()

    @SerializedName("lastMessageTime")
    var lastMessageTime: Long = 0

    @SerializedName("lastMessageText")
    var lastMessageText: String? = null

    @SerializedName("lastMessageImage")
    var lastMessageImage: String? = null

    @SerializedName("isFree")
    var isFree = false

    @SerializedName("icebreaker")
    var icebreaker = false

    @SerializedName("countNewMessages")
    var countNew = 0

    @SerializedName("supportChat")
    var isSupport = false

    var allMessagesLoaded = false
    var foreignUserId = ""


    val isActive: Boolean
        get() = active >= System.currentTimeMillis()

    fun setLastMessage(lastMessage: ChatMessage?) {
        if (lastMessage != null) {
            lastMessageTime = lastMessage.timestamp
            lastMessageText = lastMessage.message
            lastMessageImage = lastMessage.image
        } else {
            lastMessageText = null
            lastMessageImage = null
            lastMessageTime = System.currentTimeMillis()
        }

    }

    companion object {
        /**
         * `chatId` stays 0 and the counters and flags keep their defaults. Only the user and
         * `foreignUserId` are set.
         */
        fun fromUser(foreignUser: User): Chat {
            val chat = Chat()
            chat.foreignUserId = foreignUser.id
            chat.user = foreignUser
            return chat
        }
    }
}
