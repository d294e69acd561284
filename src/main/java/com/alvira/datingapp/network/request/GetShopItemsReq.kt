/*
 * Fetches the shop's items by GET to /shop/getShopItems with no parameters;
 * GetShopItemsResponseHandler yields a list of ShopItem.
 */
package com.alvira.datingapp.network.request

import android.content.Context
import com.alvira.datingapp.network.response.handler.GetShopItemsResponseHandler
import com.alvira.datingapp.storage.model.ShopItem

class GetShopItemsReq(context: Context) : BaseRequest<List<ShopItem>>(context, "GET", "/shop/getShopItems", GetShopItemsResponseHandler())
