/*
 * Log-in or sign-up GET to /auth/newConnect that sends the same device parameters as
 * ClientConnectReq, taken from stored settings, plus the login type, and parses a User. The caller
 * picks one setCredentials overload (token, email and password, or full sign-up data) and may add
 * the one-tap or auth-code parameters before call().
 */
package com.alvira.datingapp.network.request

import android.content.Context
import android.text.TextUtils
import app.dialogs.Md5Utils
import com.alvira.datingapp.network.response.handler.UserResponseHandler
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.Gender
import app.core.App
import app.auth.ConnectType

class ConnectReq(context: Context, var connectType: ConnectType) :
    BaseRequest<User>(context, "GET", "/auth/newConnect", UserResponseHandler(), canUseOld = false) {

    init {
        val client = App.from(context).settings
        ClientConnectReq.addDefaults(context, client, this)

        addParam("loginType", connectType.type)
    }

    fun setCredentials(token: String) {
        addParam("token", token)
    }

    fun setCredentials(email: String, password: String) {
        addParam("ident", email)
        // The password is sent as its Md5Utils hash.
        addParam("password", Md5Utils.encryptMd5(password))
    }

    fun setCredentials(email: String, password: String, username: String, gender: Gender, birthday: String?) {
        addParam("email", email)
        addParam("password", Md5Utils.encryptMd5(password))
        addParam("username", username)
        addParam("gender", gender.id)
        // A null birthday is dropped by addParam, so sign-up then sends no birthday field.
        addParam("birthday", birthday)
    }

    fun activateOneTap() {
        addParam("subType", "GoogleOneTap")
    }

    fun addAuthCode(authCode: String?) {
        if (!TextUtils.isEmpty(authCode)) {
            addParam("authCode", authCode)
        }
    }

}
