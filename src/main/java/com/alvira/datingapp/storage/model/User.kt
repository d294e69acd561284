/*
 * Holds a user profile that Gson fills from keyed JSON, with relation state, filter, coins and
 * per-item free-use counts. The free-item helpers match a ShopItem to a freeItems entry by id.
 * They act only when the shop item's free field is positive, and they read or change just the
 * first matching entry.
 */
package com.alvira.datingapp.storage.model

import android.text.TextUtils
import com.alvira.datingapp.storage.model.enums.Gender
import com.alvira.datingapp.storage.model.enums.RelationState
import com.google.gson.annotations.SerializedName

class User {
    @SerializedName("userId")
    var id: String = ""

    @SerializedName("name")
    var username: String = ""

    @SerializedName("gender")
    var gender = Gender.MALE

    @SerializedName("birthday")
    var birthday: String? = "1993-05-14"

    @SerializedName("country")
    var country: String? = ""

    @SerializedName("city")
    var city = ""

    @SerializedName("distance")
    var distance = ""

    @SerializedName("images")
    var images = ArrayList<String>()

    @SerializedName("profile")
    var profile = Profile()

    @SerializedName("state")
    var relation = RelationState.NONE

    @SerializedName("state_favorited")
    var favorite = RelationState.NONE

    @SerializedName("filter")
    var filter = Filter()

    @SerializedName("email")
    var email = ""

    @SerializedName("hasPassword")
    var hasPassword = true

    @SerializedName("timestamp")
    var timestamp: Long = 0

    @SerializedName("backend")
    var backend: Int = 0

    @SerializedName("isoptimzeddoiflow")
    var doiBonusCoins: Int = 0

    @SerializedName("icebreaker")
    var icebreaker: Long = 0

    @SerializedName("ghost")
    var ghost: Long = 0

    @SerializedName("coinsCount")
    var coinsCount: Int = 0

    @SerializedName("isSupport")
    var support = false

    @SerializedName("freeItems")
    var freeItems = ArrayList<FreeShopItem>()

    @SerializedName("booster")
    var booster: Boolean = false

    @SerializedName("isOnline")
    var isOnline: Boolean = false

    @SerializedName("isregistration")
    var isRegistration: Boolean = false

    @SerializedName("boosterEnd")
    var boosterEnd: Long = 0

    var password = ""

    var newPassword = ""

    /**
     * Returns true and decrements only when a matching entry exists and its freeCount is positive.
     * Example: freeCount 1 returns true and leaves 0, so the next call returns false.
     */
    fun consumeFreeItem(shopItem: ShopItem): Boolean {
        var result = false
        if (shopItem.free > 0) {
            for (free in freeItems) {
                if (free.shopItemId == shopItem.id) {
                    result = free.freeCount > 0
                    if (result)
                        free.freeCount--
                    break
                }
            }
        }
        return result
    }

    /**
     * Yields 0 when the item is not free or has no matching entry.
     */
    fun getFreeCount(shopItem: ShopItem): Int {
        var result = 0
        if (shopItem.free > 0) {
            for (free in freeItems) {
                if (free.shopItemId == shopItem.id) {
                    result = free.freeCount
                    break
                }
            }
        }
        return result
    }

    /**
     * A user counts as valid only once id is non-empty; the default is empty.
     */
    fun isValidUser(): Boolean = !TextUtils.isEmpty(id)

    fun setFreeItemCount(shopItem: ShopItem, count: Int) {
        // Does nothing when the item is not free or no entry matches.
        if (shopItem.free > 0) freeItems.filter { it.shopItemId == shopItem.id }.getOrNull(0)?.freeCount = count
    }
}
