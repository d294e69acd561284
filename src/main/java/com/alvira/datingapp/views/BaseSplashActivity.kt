/*
 * Base splash screen that signs a user in through a Google or Facebook connector and hands the
 * resulting User to a ResultCallback supplied by the caller. A connector reports credentials to
 * the listener built by createConnectorListener. That listener turns them into a ConnectReq and
 * sends it through UserRepository. The reply passes through BaseSplashUserCallback, which first
 * detects the location when the user is a new registration. The activity forwards activity results
 * to the current connector and permission results to the location detector, so both are kept in
 * fields while a flow runs.
 */
package com.alvira.datingapp.views

import android.content.Intent
import android.location.Address
import android.os.Bundle
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import app.core.App
import com.alvira.datingapp.network.request.ConnectReq
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.ViewSettings
import com.google.android.gms.maps.model.LatLng
import connector.ConnectListener
import app.auth.ConnectType
import connector.Connector
import connector.FacebookConnector
import connector.GoogleConnector
import app.location.LocationDetector
import app.repo.ResultCallback
import app.repo.SplashLoader
import app.repo.UserRepository
import app.dialogs.AddressResolver
import app.dialogs.ThemeUtils

open class BaseSplashActivity : AppCompatActivity() {
    
    /**
     * Connector of the flow in progress; onActivityResult forwards results to it, so it has to
     * stay set until its sign-in screen returns.
     */
    private var authConnector: Connector? = null
    /**
     * Set by startGoogleSignIn; while it is true, a repeat call to that method does nothing.
     */
    private var connecting = false
    /**
     * Created only when a registering user needs a location, and kept here so
     * onRequestPermissionsResult can pass permission answers to it.
     */
    private var locationHelper: LocationDetector? = null
    
    protected lateinit var viewSettings: ViewSettings

    /**
     * Starts the Google connector with start(true), whereas connect always passes false.
     */
    protected fun startGoogleSignIn(listener: ResultCallback<User>) {
        if (!connecting) {
            connecting = true
            authConnector = GoogleConnector(this, createConnectorListener(ConnectType.GOOGLE, listener))
            authConnector?.start(true)
        }
    }

    private fun createConnectorListener(type: ConnectType, listener: ResultCallback<User>): ConnectListener {
        return object : ConnectListener {
            override fun onCredentials(
                authToken: String?,
                authCode: String?,
                authLogin: String?,
                authPassword: String?,
                oneTap: Boolean
            ) {
                // A token takes precedence, and with a token the request uses the caller's type.
                // Only without a token do a login and password produce a LOGIN request. Example:
                // an empty token with login and password set gives ConnectType.LOGIN even when
                // type is GOOGLE.
                var req: ConnectReq? = null
                if (!TextUtils.isEmpty(authToken)) {
                    req = ConnectReq(this@BaseSplashActivity, type)
                    req.setCredentials(authToken!!)
                } else if (!TextUtils.isEmpty(authLogin) && !TextUtils.isEmpty(authPassword)) {
                    req = ConnectReq(this@BaseSplashActivity, ConnectType.LOGIN)
                    req.setCredentials(authLogin!!, authPassword!!)
                }
                // The auth code is attached to whichever request was built; with no request the
                // safe call skips it.
                req?.addAuthCode(authCode)
                if (oneTap && req != null) {
                    req.activateOneTap()
                }
                if (req != null) {
                    UserRepository(this@BaseSplashActivity).connect(req, BaseSplashUserCallback(this@BaseSplashActivity, listener))
                } else {
                    // With no usable credentials the caller gets dispatchException(null), the same
                    // signal that onCancel sends.
                    listener.dispatchException(null)
                }
            }

            override fun onCancel() {
                listener.dispatchException(null)
            }
        }
    }

    protected fun connect(type: ConnectType, listener: ResultCallback<User>) {
        var connector: Connector? = null
        when (type) {
            // Only GOOGLE and FACBEOOK build a new connector; any other type leaves connector
            // null.
            ConnectType.GOOGLE -> connector = GoogleConnector(this, createConnectorListener(ConnectType.GOOGLE, listener))
            ConnectType.FACBEOOK -> connector = FacebookConnector(this, createConnectorListener(ConnectType.FACBEOOK, listener))
            else -> {}
        }

        if (connector != null) {
            authConnector = connector
            authConnector?.start(false)
        } else {
            // For any other type, the connector kept from an earlier call, if there is one, is
            // started again; with none, nothing happens.
            authConnector?.start(false)
        }
    }

    protected fun navigateToMain(user: User) {
        MainActivity.start(this)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The connector sees the result first so its sign-in screen can report credentials to the
        // listener.
        if (authConnector != null) {
            authConnector!!.handleActivityResult(requestCode, resultCode, data)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so it is in place when the window is set up.
        ThemeUtils.applyTheme(this)
        super.onCreate(savedInstanceState)
        // Fails with a NullPointerException if App has no viewSettings yet; subclasses read this
        // field without checks.
        viewSettings = App[this].viewSettings!!
        SplashLoader(this).load()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Permission answers reach the location detector only while one exists, which is during a
        // registration.
        if (locationHelper != null) locationHelper!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    // A freshly registered user gets the detected location stored in the filter before being handed on.
    private class BaseSplashUserCallback(
        private val activity: BaseSplashActivity,
        private val listener: ResultCallback<User>
    ) : ResultCallback<User>() {
        
        override fun onStart() {
            // Runs only before onErrors or onException: the caller hears a failure through
            // dispatchException(null), the same signal as a cancel.
            listener.dispatchException(null)
        }

        override fun onFirstResult(data: User) {
            handleUser(data)
        }

        private fun handleUser(user: User) {
            // Only a new registration waits for a location; an existing user is passed on at once.
            if (user.isRegistration) {
                activity.locationHelper = LocationDetector(activity)
                
                activity.locationHelper!!.detectLocation(object : LocationDetector.LocationListener {
                    override fun onLocationFound(latlng: LatLng) {
                        val address: Address? = AddressResolver.resolve(activity, latlng)
                        
                        user.filter.latitude = latlng.latitude
                        user.filter.longitude = latlng.longitude
                        // A missing address or locality gives an empty city; a missing address or
                        // country code gives an empty country in the same way.
                        user.filter.city = address?.locality ?: ""
                        user.filter.country = address?.countryCode ?: ""
                        
                        // The updated user becomes the app's current user and is persisted before
                        // the caller hears of it.
                        val app = App[activity]
                        app.currentUser = user
                        app.persist()
                        
                        listener.dispatchResult(user)
                    }

                    override fun onLocationUnavailable() {
                        // Without a location the user is passed on unchanged, and nothing is
                        // persisted here.
                        listener.dispatchResult(user)
                    }

                    override fun onPermissionDenied() {
                        listener.dispatchResult(user)
                    }
                })
            } else {
                listener.dispatchResult(user)
            }
        }
        
        override fun onErrors(codes: List<Int>) {}
        override fun onException(t: Exception?) {}
    }
}
