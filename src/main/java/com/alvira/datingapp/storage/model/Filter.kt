/*
 * Holds search criteria mapped by Gson: a location defaulting to Berlin, DE, an age range of 18 to
 * 40, and a gender defaulting to `FEMALE`. `setFromAddress` replaces the whole location from a
 * geocoder `Address`.
 */
package com.alvira.datingapp.storage.model

import android.location.Address
import android.text.TextUtils
import com.alvira.datingapp.storage.model.enums.Gender
import com.google.gson.annotations.SerializedName

class Filter {

    @SerializedName("isMyPosition")
    var isMyPosition: Boolean = false

    @SerializedName("latitude")
    var latitude: Double = 52.521918

    @SerializedName("longitude")
    var longitude: Double = 13.413215

    @SerializedName("city")
    var city: String = "Berlin"

    @SerializedName("country")
    var country: String = "DE"

    @SerializedName("minAge")
    var minAge: Int = 18

    @SerializedName("maxAge")
    var maxAge: Int = 40

    @SerializedName("gender")
    var gender: Gender = Gender.FEMALE

    fun setFromAddress(adr: Address, mineCoordinate: Boolean = false) {
        // A missing country code or locality becomes an empty string, so earlier values are not
        // kept.
        country = if (!TextUtils.isEmpty(adr.countryCode)) adr.countryCode else ""
        city = if (!TextUtils.isEmpty(adr.locality)) adr.locality else ""
        latitude = adr.latitude
        longitude = adr.longitude
        // Reset to false unless the caller passes true, so every address update states again
        // whether it is the user's own position.
        isMyPosition = mineCoordinate
    }
}
