/*
 * Describes one payment option; the field defaults and getDefaultPlayMethod both describe Google
 * Play, which isGoogle detects by type.
 */
package com.alvira.datingapp.network.response.model

import com.google.gson.annotations.SerializedName

class PaymentMethod {
    companion object {
        const val METHOD_GOOGLE = "google"

        fun getDefaultPlayMethod() : PaymentMethod {
            return PaymentMethod().apply {
                type = METHOD_GOOGLE
                name = "Google Play"
            }
        }
    }

    @SerializedName("type") var type : String = METHOD_GOOGLE
    @SerializedName("name") var name : String = "Google Play"
    @SerializedName("image") val image : String = ""

    /**
     * The match is exact, so a type of "Google" with a capital G does not count as Google.
     */
    val isGoogle : Boolean
        get() = type == METHOD_GOOGLE
}
