/*
 * Gson model of an interest; JSON "imageUrl" fills the image field.
 */
package com.alvira.datingapp.storage.model

import com.google.gson.annotations.SerializedName

class Interest {
    @SerializedName("name")
    var name: String = ""

    @SerializedName("imageUrl")
    var image: String = ""
}
