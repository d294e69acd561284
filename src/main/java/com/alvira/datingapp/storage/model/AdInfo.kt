/*
 * Holds an ad or bonus payload mapped by Gson, with four display texts that may arrive empty. Each
 * getter fills an empty text from the string resource id carried by `type`, swaps the percent
 * placeholder for `bonusPercent` followed by "%", and stores the result back in the field. It then
 * turns escaped "\n" sequences into real line breaks.
 */
package com.alvira.datingapp.storage.model

import android.content.Context
import android.text.TextUtils
import app.resids.StringIds
import com.alvira.datingapp.storage.model.enums.Ad
import com.google.gson.annotations.SerializedName

class AdInfo {
    /**
     * The JSON key differs from the property name. `type` supplies the fallback resource ids that
     * the getters use when the server text is empty.
     */
    @SerializedName("iscoinbonusstatus")
    var type = Ad.UNKNOWN

    @SerializedName("title")
    var title: String? = ""

    @SerializedName("text1")
    var text1: String? = ""

    @SerializedName("text2")
    var text2: String? = ""

    @SerializedName("text3")
    var text3: String? = ""

    @SerializedName("bonusSecsLeft")
    var durationSecs = 0

    @SerializedName("bonusPercent")
    var bonusPercent = 0

    @SerializedName("isDoi")
    var isDoi = false
        private set

    @SerializedName("hasEmail")
    var hasEmail = false
        private set

    @SerializedName("skus")
    var skus = ArrayList<String>()

    @SerializedName("registeredTime")
    val accAgeSec: Long = -1

    @SerializedName("image")
    val image = ""

    @SerializedName("footballResult")
    var football: FootballMatch? = null

    fun getTitle(context: Context): String {
        // Runs only when the text is null or empty and `type` has a positive resource id. Once
        // filled, the field is no longer empty, so later calls skip the lookup. A later change to
        // `bonusPercent` is then not reflected. Example: with `bonusPercent` 25 the placeholder
        // becomes "25%".
        if (TextUtils.isEmpty(title) && type.title > 0) {
            title = context.getString(type.title).replace(context.getString(StringIds.percentPlaceholder), bonusPercent.toString() + "%")
        }
        // The pattern "\\n" is a backslash followed by n, as two characters, and each such pair
        // becomes a newline. A null field is returned as an empty string.
        return title.orEmpty().replace("\\n", "\n")
    }

    fun getText1(context: Context): String {
        if (TextUtils.isEmpty(text1) && type.text1 > 0) {
            text1 = context.getString(type.text1).replace(context.getString(StringIds.percentPlaceholder), bonusPercent.toString() + "%")
        }
        return text1.orEmpty().replace("\\n", "\n")
    }

    fun getText2(context: Context): String {
        if (TextUtils.isEmpty(text2) && type.text2 > 0) {
            text2 = context.getString(type.text2).replace(context.getString(StringIds.percentPlaceholder), bonusPercent.toString() + "%")
        }
        return text2.orEmpty().replace("\\n", "\n")
    }

    fun getText3(context: Context): String {
        if (TextUtils.isEmpty(text3) && type.text3 > 0) {
            text3 = context.getString(type.text3).replace(context.getString(StringIds.percentPlaceholder), bonusPercent.toString() + "%")
        }
        return text3.orEmpty().replace("\\n", "\n")
    }
}
