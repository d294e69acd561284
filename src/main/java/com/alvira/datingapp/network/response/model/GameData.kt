package com.alvira.datingapp.network.response.model

import app.enums2.GameType
import com.alvira.datingapp.R
import com.alvira.datingapp.storage.model.ShopItem
import com.google.gson.annotations.SerializedName

class GameData {
    var shopItem: ShopItem? = null
    /**
     * Filled from the JSON key "fields"; a missing key leaves an empty list.
     */
    @SerializedName("fields") var items: ArrayList<GameWinData> = ArrayList()
    /** The slot machine's reel images, one per field index; the backend sends none, so they are the app's own. */
    var imageIds: List<Int> = listOf(R.drawable.coin_pack1, R.drawable.coin_pack2, R.drawable.coin_pack3, R.drawable.coin_pack4, R.drawable.coin_pack5)
    var game: GameType = GameType.WHEEL
}
