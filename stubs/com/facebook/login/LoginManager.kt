// Stand-in for Facebook Login (com.facebook.login): no Facebook service. logIn opens the login
// screen for a result; when it comes back (CallbackManager.onActivityResult) the callback gets
// a token for the account a run sets in LoginManager.deviceAccount ("facebook:<account>"), or
// onCancel while none is set.
package com.facebook.login

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.CallbackManagerImpl
import com.facebook.FacebookCallback

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {
    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        (callbackManager as CallbackManagerImpl).callbacks[REQUEST_CODE] = { _, _ ->
            val account = deviceAccount
            if (account == null) {
                callback.onCancel()
            } else {
                val token = AccessToken("facebook:$account", account)
                AccessToken.currentAccessToken = token
                callback.onSuccess(LoginResult(token))
            }
        }
    }

    fun logIn(activity: Activity, permissions: Collection<String>) {
        activity.startActivityForResult(Intent("com.facebook.LOGIN").setPackage(activity.packageName)
            .putExtra("permissions", ArrayList(permissions)), REQUEST_CODE)
    }

    fun logOut() {
        AccessToken.currentAccessToken = null
    }

    companion object {
        const val REQUEST_CODE = 64206
        private val instance = LoginManager()

        /** The Facebook account signed in on the device, set by a run; null: login is cancelled. */
        @JvmStatic var deviceAccount: String? = null

        @JvmStatic fun getInstance() = instance
    }
}
