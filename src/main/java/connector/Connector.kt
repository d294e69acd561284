package connector

import android.app.Activity
import android.content.Intent

/**
 * Signs the user in with an outside provider and hands the outcome to the listener. The host
 * activity forwards its activity results to handleActivityResult.
 */
abstract class Connector(protected val activity: Activity, protected val listener: ConnectListener) {
    /** With silent, no screen is shown. */
    abstract fun start(silent: Boolean)

    abstract fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
