/*
 * Holds one ticker message that Gson fills from the keyed JSON fields: where it leads, a target
 * parameter, display text, how long to show it, an image and a tracking key. City and country are
 * not JSON fields of their own. cityParam and countryParam parse them lazily out of viewParam when
 * read while still empty, and both caches are filled together.
 */
package com.alvira.datingapp.storage.model

import android.text.TextUtils
import android.util.Log
import app.enums2.Destination
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

class Ticker {
    @SerializedName("lifetime")
    var lifetime: Long = 0

    @SerializedName("type")
    var view: Destination? = Destination.STREAM

    @SerializedName("target")
    var viewParam: String? = null

    @SerializedName("timestamp")
    var timestamp: Long = 0

    @SerializedName("text")
    var text: String? = null

    @SerializedName("duration")
    var secondsToShow: Long = 0

    @SerializedName("repeatable")
    var repeatable: Boolean = false

    private var paramCity: String? = null
    private var paramCountry: String? = null

    @SerializedName("imageURL")
    var image = ""

    @SerializedName("trackingKey")
    var trackingKey = ""

    /**
     * The parse runs again on every read while the cached city is empty, so a target without
     * usable city data is re-parsed each time.
     */
    val cityParam: String?
        get() = if (TextUtils.isEmpty(paramCity)) {
            deserializeCityAndCountry()
            paramCity
        } else {
            paramCity
        }

    val countryParam: String?
        get() = if (TextUtils.isEmpty(paramCountry)) {
            deserializeCityAndCountry()
            paramCountry
        } else {
            paramCountry
        }

    // viewParam may hold a JSON object with the city and the country
    private fun deserializeCityAndCountry() {
        // A cheap brace check avoids throwing on plain-string targets before JSONObject is tried.
        if (TextUtils.isEmpty(viewParam) || !viewParam!!.contains("{") || !viewParam!!.contains("}")) return
        try {
            val obj = JSONObject(viewParam)
            // Both keys must be present; if either is missing, neither cache is set.
            if (!obj.has("city") || !obj.has("country")) return
            paramCity = obj.getString("city")
            paramCountry = obj.getString("country")
        } catch (ignore: Exception) {
            // Malformed JSON leaves both caches unset, so the getters keep returning null.
            Log.e("Ticker", "Fuck you old backend :)")
        }
    }
}
