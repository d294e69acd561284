/*
 * Gson model of a user profile in which most attributes (children, gender, relationship, height,
 * smoking, drinking, figure, occupation, qualification) are integer codes. Interests are held as a
 * list of integer ids, and languages as strings read from the JSON key "language".
 */
package com.alvira.datingapp.storage.model

import com.google.gson.annotations.SerializedName

class Profile {
    @SerializedName("aboutMe")
    var aboutMe: String? = ""

    @SerializedName("childs")
    var childs: Int = 0

    @SerializedName("gender")
    var gender: Int = 0

    @SerializedName("relationship")
    var relationship: Int = 0

    @SerializedName("height")
    var height: Int = 0

    @SerializedName("smoker")
    var smoker: Int = 0

    @SerializedName("alcoholic")
    var alcoholic: Int = 0

    @SerializedName("figure")
    var figure: Int = 0

    @SerializedName("occupation")
    var occupation: Int = 0

    @SerializedName("qualification")
    var qualification: Int = 0

    /**
     * Holds interest ids, not Interest objects.
     */
    @SerializedName("interests")
    var interests: ArrayList<Int> = ArrayList()

    @SerializedName("language")
    var languages: ArrayList<String> = ArrayList()
}
