/*
 * Builds one sign-in client that asks for an ID token and the email. Both paths of start end in
 * deliver. The silent path reports with oneTap true. The screen path is started under
 * REQUEST_SIGN_IN, and its result is read in handleActivityResult and reported with oneTap false.
 * The host has to forward its activity results for that path to finish.
 */
package connector

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.Task

/**
 * Google sign-in: silently with the account already signed in, else through the account picker.
 * The ID token goes to the listener; a failed sign-in is a cancel.
 */
class GoogleConnector(activity: Activity, listener: ConnectListener) : Connector(activity, listener) {

    private val client = GoogleSignIn.getClient(
        activity,
        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail()
            .build()
    )

    override fun start(silent: Boolean) {
        if (silent) {
            deliver(client.silentSignIn(), true)
        } else {
            activity.startActivityForResult(client.signInIntent, REQUEST_SIGN_IN)
        }
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for other request codes are ignored, so the host can forward every result here.
        if (requestCode == REQUEST_SIGN_IN) {
            deliver(GoogleSignIn.getSignedInAccountFromIntent(data), false)
        }
    }

    /**
     * The listener is called from the task's completion, not before deliver returns.
     */
    private fun deliver(task: Task<GoogleSignInAccount>, oneTap: Boolean) {
        task.addOnSuccessListener { account -> listener.onCredentials(account.idToken, null, null, null, oneTap) }
            .addOnFailureListener { listener.onCancel() }
    }

    private companion object {
        const val REQUEST_SIGN_IN = 9001
    }
}
