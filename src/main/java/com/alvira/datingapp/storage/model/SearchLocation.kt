/*
 * Gson model of a search location: coordinates plus city, country code and country name, all
 * required by the constructor.
 */
package com.alvira.datingapp.storage.model

import com.google.gson.annotations.SerializedName

class SearchLocation(@field:SerializedName("latitude")
                               var latitude: Double, @field:SerializedName("longitude")
                     var longitude: Double, @field:SerializedName("city")
                     var city: String, @field:SerializedName("country")
                     var country: String, @field:SerializedName("countryName")
                     var countryName: String)
