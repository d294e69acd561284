/*
 * Holds one prize field of a game; amount, type and slots are mapped to JSON keys, and text stays
 * empty until initText builds it from type and amount.
 */
package com.alvira.datingapp.network.response.model

import reward.RewardType
import android.content.Context
import app.resids.StringIds2
import com.google.gson.annotations.SerializedName

class GameWinData {
    @SerializedName("amount") var amount = 0
    var coinsCount = 0
    var freeItems = 0
    var coinsCountBeforeWin = 0
    var freeItemsBeforeWin = 0
    @SerializedName("type") var type = RewardType.COINS
    @SerializedName("slots") var slots: List<Int> = emptyList()
    var text = ""

    fun initText(context: Context) {
        text = when (type) {
            RewardType.COINS -> "$amount Coins"
            else -> {
                // For non-coin rewards, amount 3 gives "3 " plus the plural label, while an amount
                // of 1 or less gives the singular label with no number.
                if (amount > 1) "$amount " + context.getString(StringIds2.rewardPluralLabel)
                else context.getString(StringIds2.rewardSingleLabel)
            }
        }
    }
}
