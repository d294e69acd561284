/*
 * Holds the purchase offer from the backend: which payment methods are allowed, the packs on sale,
 * and the image and text shown with them.
 */
package com.alvira.datingapp.network.response.model

import com.alvira.datingapp.storage.model.PurchasePack
import com.google.gson.annotations.SerializedName

class PurchaseInfo {
    @SerializedName("allowedmethods") var methods : ArrayList<PaymentMethod> = ArrayList()
    @SerializedName("paymentPackages") val packs : ArrayList<PurchasePack> = ArrayList()
    @SerializedName("image") val image : String = ""
    @SerializedName("text") val text : String = ""
    @SerializedName("textColor") val textColor : String = "#66bb6a"
}
