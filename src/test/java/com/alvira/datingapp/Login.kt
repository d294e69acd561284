package com.alvira.datingapp

import android.content.Context
import app.auth.ConnectType
import app.repo.ResultCallback
import app.repo.SplashLoader
import app.repo.UserRepository
import com.alvira.datingapp.network.request.ConnectReq
import com.alvira.datingapp.storage.model.Client
import com.alvira.datingapp.storage.model.User

/**
 * Registers the device, then signs in with e-mail and password through the app's repositories;
 * [wait] runs the main looper (the test's own way) until its condition holds.
 */
fun login(context: Context, email: String, password: String, wait: (String, () -> Boolean) -> Unit): User {
    var client: Client? = null
    SplashLoader(context).loadClient(object : ResultCallback<Client>() {
        override fun onFirstResult(data: Client) { client = data }
    })
    wait("device") { client != null }
    var user: User? = null
    UserRepository(context).connect(ConnectReq(context, ConnectType.LOGIN).apply { setCredentials(email, password) },
        object : ResultCallback<User>() {
            override fun onFirstResult(data: User) { user = data }
        })
    wait("login") { user != null }
    return user!!
}
