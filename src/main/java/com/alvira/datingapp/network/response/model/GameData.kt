package com.alvira.datingapp.network.response.model

import app.enums2.GameType
import com.alvira.datingapp.storage.model.ShopItem
import com.google.gson.annotations.SerializedName

class GameData {
    var shopItem: ShopItem? = null
    /**
     * Filled from the JSON key "fields"; a missing key leaves an empty list.
     */
    @SerializedName("fields") var items: ArrayList<GameWinData> = ArrayList()
    var imageIds: List<Int> = ArrayList()
    var game: GameType = GameType.WHEEL
}
