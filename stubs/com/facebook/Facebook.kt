// Stand-in for the Facebook SDK core (com.facebook): access token, login callback and the
// callback manager that takes the login screen's activity result.
package com.facebook

import android.content.Intent

class AccessToken(val token: String, val userId: String) {
    companion object {
        @JvmStatic var currentAccessToken: AccessToken? = null
    }
}

interface FacebookCallback<T> {
    fun onSuccess(result: T)
    fun onCancel()
}

interface CallbackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        @JvmStatic fun create(): CallbackManager = CallbackManagerImpl()
    }
}

internal class CallbackManagerImpl : CallbackManager {
    internal val callbacks = HashMap<Int, (Int, Intent?) -> Unit>()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val callback = callbacks[requestCode] ?: return false
        callback(resultCode, data)
        return true
    }
}
