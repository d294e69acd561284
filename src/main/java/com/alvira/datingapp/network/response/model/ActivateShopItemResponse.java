/*
 * Holds the backend reply to activating a shop item, filled by Gson from "type", "end" and
 * "coinCount": the item type, its end time and a coin count. Only the type can be changed after
 * parsing.
 */
package com.alvira.datingapp.network.response.model;

import com.alvira.datingapp.storage.model.enums.ShopItemType;
import com.google.gson.annotations.SerializedName;

public final class ActivateShopItemResponse {
    @SerializedName("type")
    private ShopItemType type;
    @SerializedName("end")
    private long endTime;
    @SerializedName("coinCount")
    private int coinCount;

    public final int getCoinCount() {
        return coinCount;
    }

    public final long getEndTime() {
        return endTime;
    }

    public final ShopItemType getType() {
        return type;
    }

    public final void setType(ShopItemType shopItemType) {
        type = shopItemType;
    }
}
