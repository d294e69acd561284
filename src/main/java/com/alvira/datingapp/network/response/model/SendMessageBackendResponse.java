/*
 * Gson model of the reply after sending a message: the returned messages, the free shop items
 * still left and the user's remaining coins. Both lists start as CollectionUtils.emptyList() in
 * the constructor, so each keeps that value when its JSON field is missing.
 */
package com.alvira.datingapp.network.response.model;

import com.alvira.datingapp.storage.model.FreeShopItem;
import com.google.gson.annotations.SerializedName;

import app.utils.CollectionUtils;

import java.util.List;

public final class SendMessageBackendResponse {
    @SerializedName("messages")
    private final List<MessageResponse> messages;
    @SerializedName("freeItems")
    private final List<FreeShopItem> remainingFreeItems;
    @SerializedName("coins")
    private int remainingUserCoins;

    public SendMessageBackendResponse() {
        messages = CollectionUtils.emptyList();
        remainingFreeItems = CollectionUtils.emptyList();
    }

    public final List<MessageResponse> getMessages() {
        return messages;
    }

    public final List<FreeShopItem> getRemainingFreeItems() {
        return remainingFreeItems;
    }

    public final int getRemainingUserCoins() {
        return remainingUserCoins;
    }
}
