/*
 * Pairs a shop item id (JSON "id") with how many of that item are free (JSON "count"). It is read
 * from backend replies such as the send-message response, and both values can be set after
 * parsing.
 */
package com.alvira.datingapp.storage.model;

import com.google.gson.annotations.SerializedName;

public final class FreeShopItem {
    @SerializedName("id")
    private int shopItemId;
    @SerializedName("count")
    private int freeCount;

    public final int getFreeCount() {
        return freeCount;
    }

    public final int getShopItemId() {
        return shopItemId;
    }

    public final void setFreeCount(int freeCount) {
        this.freeCount = freeCount;
    }

    public final void setShopItemId(int shopItemId) {
        this.shopItemId = shopItemId;
    }
}
