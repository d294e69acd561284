package app.dialogs

import android.content.Context

/**
 * Purchases and requests need the network: each check is ConnectionUtils.isConnected.
 */
abstract class BillingSupport {
    companion object {
        fun isSupported(context: Context) = ConnectionUtils.isConnected(context)

        fun isAvailable(context: Context) = ConnectionUtils.isConnected(context)

        fun isConnected(context: Context) = ConnectionUtils.isConnected(context)
    }
}
