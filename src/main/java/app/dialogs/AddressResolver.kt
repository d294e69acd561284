package app.dialogs

import android.content.Context
import android.location.Address
import android.location.Geocoder
import com.google.android.gms.maps.model.LatLng
import java.io.IOException

/**
 * Looks addresses up with the platform Geocoder; no match, or no geocoding service, gives null.
 */
abstract class AddressResolver {
    companion object {
        @Suppress("DEPRECATION")
        fun resolve(context: Context, latlng: LatLng): Address? = try {
            Geocoder(context).getFromLocation(latlng.latitude, latlng.longitude, 1)?.firstOrNull()
        } catch (e: IOException) {
            null
        }

        @Suppress("DEPRECATION")
        fun resolve(context: Context, city: String, country: String): Address? = try {
            Geocoder(context).getFromLocationName("$city, $country", 1)?.firstOrNull()
        } catch (e: IOException) {
            null
        }

        fun getAddress(context: Context, latlng: LatLng) = resolve(context, latlng)
    }
}
