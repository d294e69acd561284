// Stand-in for the Google Maps model classes (com.google.android.gms.maps.model): plain values.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

/**
 * Plain value holders. LatLng keeps latitude and longitude as given, unlike Google Maps, which
 * clamps latitude and wraps longitude.
 */
data class LatLng(val latitude: Double, val longitude: Double)

class BitmapDescriptor internal constructor(val bitmap: Bitmap)

object BitmapDescriptorFactory {
    @JvmStatic fun fromBitmap(image: Bitmap) = BitmapDescriptor(image)
}

class MarkerOptions {
    var position: LatLng? = null
        private set
    var icon: BitmapDescriptor? = null
        private set
    fun position(latLng: LatLng) = apply { position = latLng }
    fun icon(descriptor: BitmapDescriptor?) = apply { icon = descriptor }
}

class Marker internal constructor(val position: LatLng?, val icon: BitmapDescriptor?)

data class CameraPosition(val target: LatLng, val zoom: Float) {
    class Builder {
        private var target = LatLng(0.0, 0.0)
        private var zoom = 0f
        fun target(location: LatLng) = apply { target = location }
        fun zoom(zoom: Float) = apply { this.zoom = zoom }
        fun build() = CameraPosition(target, zoom)
    }
}
