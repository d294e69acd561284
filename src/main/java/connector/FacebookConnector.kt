package connector

import android.app.Activity
import android.content.Intent
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

/**
 * Facebook login through the login screen; its access token goes to the listener. There is no
 * silent path: start always opens the screen.
 */
class FacebookConnector(activity: Activity, listener: ConnectListener) : Connector(activity, listener) {

    private val callbackManager = CallbackManager.Factory.create()

    override fun start(silent: Boolean) {
        val manager = LoginManager.getInstance()
        manager.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                listener.onCredentials(result.accessToken.token, null, null, null, false)
            }

            override fun onCancel() {
                listener.onCancel()
            }
        })
        manager.logIn(activity, listOf("public_profile", "email"))
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }
}
