/*
 * Groups what one update reply brings at once: changed chats and messages, liking, visiting and
 * favorite users, their counts, and a timestamp.
 */
package com.alvira.datingapp.network.response.model

import com.alvira.datingapp.storage.model.Chat
import com.alvira.datingapp.storage.model.ChatMessage
import com.alvira.datingapp.storage.model.User
import com.google.gson.annotations.SerializedName

class UpdateDataResponse {
    @SerializedName("chats") var chats: ArrayList<Chat> = ArrayList()
    @SerializedName("messages") var messages: ArrayList<ChatMessage> = ArrayList()
    /**
     * The counts come from keys whose names differ from the properties: newMessageCount,
     * matchMeCount and profileVisitors.
     */
    @SerializedName("newMessageCount") var countMessages: Int = 0
    @SerializedName("likes") var likes: ArrayList<User> = ArrayList()
    @SerializedName("matchMeCount") var countLikes: Int = 0
    @SerializedName("visitors") var visitors: ArrayList<User> = ArrayList()
    @SerializedName("profileVisitors") var countVisitors: Int = 0
    @SerializedName("favs") var favs: ArrayList<User> = ArrayList()
    @SerializedName("timestamp") var timestamp: Long = 0
}
