package app.dialogs

import android.content.Context
import android.net.ConnectivityManager

abstract class ConnectionUtils {
    interface Listener {
        fun onFailure()
        fun onSuccess(id: String, flag: Boolean)
    }

    companion object {
        /**
         * True while the device has a connected network.
         */
        @Suppress("DEPRECATION")
        fun isConnected(context: Context): Boolean {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return manager.activeNetworkInfo?.isConnected == true
        }
    }
}
