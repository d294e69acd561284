package app.permissions

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Asks for runtime permissions. The answer to a request reaches its callback only once the
 * activity hands its result on through onRequestPermissionsResult.
 */
class PermissionHelper(private val activity: Activity) {
    interface Callback {
        fun onPermissionGranted(permission: Permission)
        fun onPermissionDenied(permission: Permission)
    }

    private val pending = HashMap<Int, Callback>()

    fun hasPermission(permission: Permission): Boolean = permission.permissionNames.any {
        ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * A permission already held is answered at once, without asking.
     */
    fun request(permission: Permission, callback: Callback) {
        if (hasPermission(permission)) {
            callback.onPermissionGranted(permission)
        } else {
            pending[permission.requestCode] = callback
            ActivityCompat.requestPermissions(activity, permission.permissionNames, permission.requestCode)
        }
    }

    /**
     * Results for requests this helper did not make are ignored.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val callback = pending.remove(requestCode) ?: return
        val permission = Permission.entries.first { it.requestCode == requestCode }
        if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            callback.onPermissionGranted(permission)
        } else {
            callback.onPermissionDenied(permission)
        }
    }
}
