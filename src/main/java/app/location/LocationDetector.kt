package app.location

import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.CancellationTokenSource
import app.permissions.Permission as AppPermission
import app.permissions.PermissionHelper

/**
 * Detects the user's current location using the Play Services Fused Location Provider.
 *
 * Permission requests go through [PermissionHelper].
 *
 * Callback strategy:
 * ──────────────────
 *   1. `getCurrentLocation` with balanced-power accuracy.
 *   2. If that returns null or fails → `lastLocation` fallback.
 */
class LocationDetector(private val activity: Activity) {

    /**
     * Permission results only reach this object if the Activity forwards them through
     * onRequestPermissionsResult.
     */
    private val permissions = PermissionHelper(activity)

    // ── Listener ──────────────────────────────────────────────────────

    interface LocationListener {
        /** Location retrieved. */
        fun onLocationFound(location: LatLng)

        /** Neither the current nor the last known location is available. */
        fun onLocationUnavailable()

        /** Permission denied, or location services turned off at the OS level. */
        fun onPermissionDenied()
    }

    // ── Public API ────────────────────────────────────────────────────

    /**
     * Kick off the permission → location retrieval chain.
     *
     * @param listener     Callbacks for results / errors.
     */
    fun detectLocation(listener: LocationListener) {
        permissions.request(
            AppPermission.LOCATION,
            object : PermissionHelper.Callback {
                override fun onPermissionDenied(permission: AppPermission) {
                    Log.w("LocationDetector", "Permission denied for ${permission.permissionNames.joinToString()}")
                    listener.onPermissionDenied()
                }

                override fun onPermissionGranted(permission: AppPermission) {
                    // If the OS-level location service is off, treat it the
                    // same as a denied permission so the existing dialog is shown.
                    if (!isLocationEnabled()) {
                        Log.w("LocationDetector",
                            "OS-level location services are disabled — treating as denied so the existing permission dialog is shown")
                        // The early return keeps a location request from starting while services
                        // are off.
                        listener.onPermissionDenied()
                        return
                    }
                    getCurrentLocation(listener)
                }
            },
        )
    }

    /**
     * Returns true when location services are enabled at the OS level.
     */
    private fun isLocationEnabled(): Boolean {
        // If no LocationManager is returned, services count as disabled, which the caller reports
        // as a denied permission.
        val lm = activity.getSystemService(android.content.Context.LOCATION_SERVICE)
            as? LocationManager ?: return false
        // API 28 and above exposes isLocationEnabled; older versions read LOCATION_MODE, where a
        // missing setting defaults to OFF and so counts as disabled.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lm.isLocationEnabled
        } else {
            @Suppress("DEPRECATION")
            Settings.Secure.getInt(
                activity.contentResolver,
                Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF,
            ) != Settings.Secure.LOCATION_MODE_OFF
        }
    }

    /**
     * Forward the Activity's permission results to [PermissionHelper].
     */
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        // The field needs "this." because the permissions parameter shadows it.
        this.permissions.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    // ── Location retrieval chain ──────────────────────────────────────

    fun getCurrentLocation(listener: LocationListener) {
        val fusedClient = LocationServices.getFusedLocationProviderClient(activity)

        // ── Primary attempt: getCurrentLocation with settings ──────────
        val settings = CurrentLocationRequest.Builder()
            .setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
            .setMaxUpdateAgeMillis(60_000L)
            .build()

        // The token source is never kept, so nothing here cancels the request; exactly one of the
        // success or failure listeners runs, and both end in a listener callback or the
        // lastLocation fallback.
        fusedClient.getCurrentLocation(settings, CancellationTokenSource().token)
            .addOnSuccessListener { location: Location? -> onCurrentLocationSuccess(CurrentLocationCallback(listener, this, fusedClient), location) }
            .addOnFailureListener { ex -> onCurrentLocationFailure(this, fusedClient, listener, ex) }
    }

    /** getCurrentLocation succeeded — null means no fix. */
    private class CurrentLocationCallback(
        private val listener: LocationListener,
        private val detector: LocationDetector,
        private val client: FusedLocationProviderClient,
    ) : (Location?) -> Unit {
        /**
         * A null fix is not an error: it falls back to lastLocation, just as a failed request
         * does, so a listener always gets exactly one final callback.
         */
        override fun invoke(location: Location?) {
            if (location != null) {
                // Only latitude and longitude are passed on; accuracy, time and provider are
                // dropped.
                listener.onLocationFound(LatLng(location.latitude, location.longitude))
            } else {
                Log.w("LocationDetector", "getCurrentLocation returned null")
                // Fall back to lastLocation.
                detector.requestLastLocation(client, listener)
            }
        }
    }

    // ── Fallback — lastLocation ───────────────────────────────────────

    private companion object {
        private fun onCurrentLocationSuccess(callback: (Location?) -> Unit, location: Location?) =
            callback(location)

        /**
         * An exception takes the same fallback path as a null result, after logging its type and
         * message.
         */
        private fun onCurrentLocationFailure(detector: LocationDetector, client: FusedLocationProviderClient, listener: LocationListener, ex: Exception) {
            Log.w("LocationDetector", "getCurrentLocation failed: ${ex::class.java.simpleName}: ${ex.message}")
            detector.requestLastLocation(client, listener)
        }

        private fun onLastLocationSuccess(callback: (Location?) -> Unit, location: Location?) =
            callback(location)

        private fun onLastLocationFailure(listener: LocationListener, ex: Exception) {
            Log.w("LocationDetector", "lastLocation also failed: ${ex::class.java.simpleName}: ${ex.message}")
            listener.onLocationUnavailable()
        }
    }

    /**
     * This is the last step: it either finds a location or reports it as unavailable, and it never
     * retries.
     */
    private fun requestLastLocation(client: FusedLocationProviderClient, listener: LocationListener) {
        client.lastLocation
            .addOnSuccessListener { location: Location? -> onLastLocationSuccess(LastLocationCallback(listener), location) }
            .addOnFailureListener { ex -> onLastLocationFailure(listener, ex) }
    }

    /** lastLocation succeeded — null means the provider has no cache either. */
    private class LastLocationCallback(
        private val listener: LocationListener,
    ) : (Location?) -> Unit {
        override fun invoke(location: Location?) {
            if (location != null) {
                listener.onLocationFound(LatLng(location.latitude, location.longitude))
            } else {
                // No current fix and no cached location, so the chain ends here.
                listener.onLocationUnavailable()
            }
        }
    }
}
