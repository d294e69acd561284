/*
 * Represents one chat message. It carries server-mapped ids, content, timestamps and the shop item
 * type, plus local fields for pricing, GIF data, send attempts and a low-coin flag.
 */
package com.alvira.datingapp.storage.model

import com.alvira.datingapp.storage.model.enums.ShopItemType
import com.google.gson.annotations.SerializedName

class ChatMessage {

    @SerializedName("messageId")
    var id: Long = 0

    /**
     * Kept apart from the server `id`, which stays 0 until it is assigned.
     */
    @SerializedName("clientMessageId")
    var clientId: String? = null

    @SerializedName("shopItemId")
    var shopItemId = 0

    var shopItem: ShopItem? = null

    @SerializedName("message")
    var message: String? = null

    @SerializedName("image")
    var image: String? = null

    @SerializedName("timestamp")
    var timestamp: Long = 0

    @SerializedName("unread")
    var unread = false

    @SerializedName("type")
    var type = ShopItemType.MESSAGE

    @SerializedName("userId")
    var senderId: String = ""

    @SerializedName("foreignUserId")
    var foreignUserId: String = ""

    var ownId: Long = 0
    var foreignUser: User? = null

    var price = 0
    var giphyId = ""
    var giphySearch = ""
    var giphySlug = ""
    /**
     * Counts attempts to send the message to the backend.
     */
    var sendBackendAttemptCounter = 0

    var coinsToLow = false
    var localTimestamp: Long = 0
}
