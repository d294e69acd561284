/*
 * Gson model of a shop item with a type, image, price, free count, activation time and nested
 * child items, plus fields for a Giphy id, slug and search.
 */
package com.alvira.datingapp.storage.model

import com.alvira.datingapp.storage.model.enums.ShopItemType
import com.google.gson.annotations.SerializedName
import app.utils.CollectionUtils

class ShopItem {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("type")
    var type: ShopItemType? = null

    @SerializedName("img")
    var image: String = ""

    @SerializedName("freeItems")
    var free: Int = 0

    @SerializedName("price")
    var price: Int = 0

    @SerializedName("activatedMins")
    var activatedMins: Int = 0

    /**
     * Child items of the same type; empty when JSON gives none.
     */
    @SerializedName("items")
    var items: List<ShopItem> = CollectionUtils.emptyList()

    var giphyId: String = ""
    var giphySlug: String = ""
    var giphySearch: String = ""

    /**
     * True only for a positive activatedMins; zero or negative means the item cannot be activated.
     */
    fun canActivate(): Boolean {
        return this.activatedMins > 0
    }
}
