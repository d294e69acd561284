// Stand-in for Google Maps (com.google.android.gms.maps): no tiles; the map keeps its markers and
// camera, and a tap on the view reaches the click listener as the LatLng under it (Web Mercator).
package com.google.android.gms.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh

/**
 * MapView makes the GoogleMap in onCreate and drops it in onDestroy, and getMapAsync answers from
 * the main looper only while a map exists. Unlike Google Maps, nothing is drawn, initialize does
 * nothing and drags never move the camera. Every ACTION_UP, including the end of a drag, is
 * reported as a click.
 */
object MapsInitializer {
    @JvmStatic fun initialize(context: Context) {}
}

class CameraUpdate internal constructor(val position: CameraPosition)

object CameraUpdateFactory {
    @JvmStatic fun newCameraPosition(position: CameraPosition) = CameraUpdate(position)
}

fun interface OnMapReadyCallback { fun onMapReady(map: GoogleMap) }

class GoogleMap internal constructor() {
    fun interface OnMapClickListener { fun onMapClick(point: LatLng) }

    private val markerList = ArrayList<Marker>()
    val markers: List<Marker> get() = markerList
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0f)
        private set
    internal var clickListener: OnMapClickListener? = null

    fun setOnMapClickListener(listener: OnMapClickListener?) { clickListener = listener }
    fun addMarker(options: MarkerOptions) = Marker(options.position, options.icon).also { markerList.add(it) }
    fun clear() = markerList.clear()
    fun moveCamera(update: CameraUpdate) { cameraPosition = update.position }
}

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var map: GoogleMap? = null

    fun onCreate(savedInstanceState: Bundle?) { map = GoogleMap() }
    fun onResume() {}
    fun onPause() {}
    fun onLowMemory() {}
    fun onDestroy() { map = null }

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { map?.let { callback.onMapReady(it) } }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) map?.let { it.clickListener?.onMapClick(pointAt(it.cameraPosition, event.x, event.y)) }
        return true
    }

    /** The LatLng at a view point: 256dp world tiles, doubled per zoom level, camera target at the centre. */
    private fun pointAt(camera: CameraPosition, x: Float, y: Float): LatLng {
        val world = 256 * resources.displayMetrics.density * 2.0.pow(camera.zoom.toDouble())
        val sinLat = sin(Math.toRadians(camera.target.latitude))
        val px = (camera.target.longitude + 180) / 360 * world + (x - width / 2f)
        val py = (0.5 - ln((1 + sinLat) / (1 - sinLat)) / (4 * PI)) * world + (y - height / 2f)
        return LatLng(Math.toDegrees(atan(sinh(PI - 2 * PI * py / world))), px / world * 360 - 180)
    }
}
