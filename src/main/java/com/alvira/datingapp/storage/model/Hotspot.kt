/*
 * Gson model of a hotspot location; the JSON key "name" fills the city field.
 */
package com.alvira.datingapp.storage.model

import com.google.gson.annotations.SerializedName

class Hotspot {
    @SerializedName("country")
    var country: String = ""

    @SerializedName("name")
    var city: String = ""

    @SerializedName("image")
    var image: String = ""
}
