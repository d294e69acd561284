package app.permissions

import android.Manifest
import android.os.Build

/**
 * The runtime permissions the app asks for; each counts as granted when any of its names is.
 */
enum class Permission(val requestCode: Int, vararg val permissionNames: String) {
    CAMERA(7461, Manifest.permission.CAMERA),
    GALLERY(7462, if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE),
    LOCATION(7463, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
}
