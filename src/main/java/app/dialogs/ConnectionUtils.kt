package app.dialogs

import android.content.Context
import android.net.ConnectivityManager
import com.google.firebase.messaging.FirebaseMessaging

abstract class ConnectionUtils {
    interface Listener {
        fun onFailure()
        fun onSuccess(id: String, changed: Boolean)
    }

    companion object {
        private var lastId: String? = null

        /**
         * Hands the push id from the messaging service to the listener; changed tells whether it
         * differs from the id handed out before in this process.
         */
        fun requestId(context: Context, listener: Listener) {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { id ->
                    val changed = id != lastId
                    lastId = id
                    listener.onSuccess(id, changed)
                }
                .addOnFailureListener { listener.onFailure() }
        }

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
