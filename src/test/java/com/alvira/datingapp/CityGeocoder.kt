package com.alvira.datingapp

import android.location.Address
import android.location.Geocoder
import backend.BackendServer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale
import kotlin.math.cos
import kotlin.math.hypot

/**
 * Stands in for the device's geocoding service behind android.location.Geocoder (Robolectric's
 * answers nothing): it answers from the cities the backend stand-in knows - the nearest one to a
 * point, and the one of the city a "city, country" name gives.
 */
@Implements(Geocoder::class)
class CityGeocoder {
    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        BackendServer.CITIES.sortedBy { hypot(it.lat - latitude, (it.lon - longitude) * cos(Math.toRadians(latitude))) }
            .take(maxResults).map(::address)

    @Implementation
    protected fun getFromLocationName(locationName: String, maxResults: Int): List<Address> =
        BackendServer.CITIES.filter { it.name.equals(locationName.substringBefore(',').trim(), true) }.take(maxResults).map(::address)

    private fun address(city: BackendServer.City) = Address(Locale.getDefault()).apply {
        locality = city.name
        countryCode = city.country
        countryName = city.countryName
        latitude = city.lat
        longitude = city.lon
    }
}
