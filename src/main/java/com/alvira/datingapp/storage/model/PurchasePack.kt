/*
 * Gson model of a coin pack on sale: sku, coin counts, price and currency from JSON, plus store
 * details and a title kept alongside.
 */
package com.alvira.datingapp.storage.model

import com.android.billingclient.api.ProductDetails
import com.google.gson.annotations.SerializedName

class PurchasePack {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("sku")
    var sku: String = ""

    @SerializedName("numCoins")
    var coins: Int = 0

    @SerializedName("defaultCoins")
    var defaultCoins: Int = 0

    @SerializedName("price")
    var price: Double = 0.toDouble()

    @SerializedName("view_info")
    var viewInfo: String = "0"

    @SerializedName("currency")
    var currency: String = "EUR"

    @SerializedName("adjustToken")
    var adjustToken: String = ""

    /**
     * Holds the Play Billing ProductDetails for this pack; null until assigned.
     */
    var details: ProductDetails? = null

    var title: String = ""
}
