package app.dialogs

import android.content.Context
import android.provider.Settings

abstract class DeviceIdProvider {
    companion object {
        /**
         * The device's ANDROID_ID, or "" where the system has none.
         */
        fun getDeviceId(context: Context): String =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }
}
