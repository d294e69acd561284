// Stand-in for Google sign-in (com.google.android.gms.auth.api.signin): no account picker and no
// Google service; it answers with the account a run sets in GoogleSignIn.deviceAccount (an email),
// whose ID token is "google:<email>", and cancels (a failed task) while none is set.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInAccount internal constructor(val email: String) {
    val idToken: String get() = "google:$email"
}

class GoogleSignInOptions private constructor(val idTokenClientId: String?, val emailRequested: Boolean) {
    class Builder(options: GoogleSignInOptions) {
        private var clientId = options.idTokenClientId
        private var email = options.emailRequested
        fun requestIdToken(serverClientId: String) = apply { clientId = serverClientId }
        fun requestEmail() = apply { email = true }
        fun build() = GoogleSignInOptions(clientId, email)
    }

    companion object {
        @JvmField val DEFAULT_SIGN_IN = GoogleSignInOptions(null, false)
    }
}

class GoogleSignInClient internal constructor(private val activity: Activity, val options: GoogleSignInOptions) {
    /** The picker's intent; its result goes to GoogleSignIn.getSignedInAccountFromIntent. */
    val signInIntent: Intent get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage(activity.packageName)

    fun silentSignIn(): Task<GoogleSignInAccount> = GoogleSignIn.answer()
}

object GoogleSignIn {
    /** The Google account signed in on the device, set by a run; null: sign-in is cancelled. */
    @JvmStatic var deviceAccount: String? = null

    @JvmStatic fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(activity, options)

    @JvmStatic fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> = answer()

    internal fun answer(): Task<GoogleSignInAccount> =
        deviceAccount?.let { Tasks.forResult(GoogleSignInAccount(it)) } ?: Tasks.forException(Exception("sign-in cancelled"))
}
