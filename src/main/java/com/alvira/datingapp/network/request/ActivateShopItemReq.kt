/*
 * Asks the backend, by POST to /shop/activateShopItem, to activate one shop item. Only the item's
 * id is sent, and ActivateShopItemResponseHandler turns the answer into an
 * ActivateShopItemResponse.
 */
package com.alvira.datingapp.network.request

import android.content.Context
import com.alvira.datingapp.network.response.handler.ActivateShopItemResponseHandler
import com.alvira.datingapp.network.response.model.ActivateShopItemResponse
import com.alvira.datingapp.storage.model.ShopItem

class ActivateShopItemReq(context: Context, item: ShopItem) : BaseRequest<ActivateShopItemResponse>(context, "POST", "/shop/activateShopItem", ActivateShopItemResponseHandler()) {
    init {
        addParam("shopItemId", item.id)
    }
}
