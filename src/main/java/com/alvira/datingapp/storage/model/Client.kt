/*
 * Stores the device registration state. `getUserAgent` reads the JVM `http.agent` property once
 * and caches it, falling back to "Unknown Agent". `needSync` reports whether this state must be
 * sent again, and `needTrackInstall` whether an unsent `adid` exists.
 */
package com.alvira.datingapp.storage.model

import android.text.TextUtils
import com.google.gson.annotations.SerializedName
import java.util.Locale

class Client {
    @SerializedName("userAgent")
    private var userAgent: String? = null

    @SerializedName("token")
    var pushToken = ""

    @SerializedName("adid")
    var adid = ""

    @SerializedName("trackerName")
    var trackerName = ""

    @SerializedName("gpsAdid")
    var gpsAdid = ""

    @SerializedName("tokenSend")
    var tokenSent = false

    @SerializedName("adidSent")
    var adidSent = false

    @SerializedName("gpsAdidSent")
    var gpsAdidSent = false

    @SerializedName("clientHash")
    var clientHash = ""

    /**
     * The default equals the constant checked in `needSync`, so any stored object with another
     * value asks for a sync.
     */
    @SerializedName("version")
    var version = 122

    /**
     * Captured when the object is created. A later change of the device language makes `needSync`
     * return true.
     */
    @SerializedName("language")
    var language: String = Locale.getDefault().language

    fun getUserAgent(): String {
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = System.getProperty("http.agent")
        }
        return if (TextUtils.isEmpty(userAgent)) {
            "Unknown Agent"
        } else userAgent!!
    }

    fun needSync(): Boolean {
        // True if any one of these holds: no `clientHash` yet, a push token not yet marked sent, a
        // changed version, a changed language, or an unsent `gpsAdid`. Empty tokens or ids never
        // trigger a sync on their own.
        return (TextUtils.isEmpty(clientHash)
                || !tokenSent && !TextUtils.isEmpty(pushToken)
                || version != 122
                || language != Locale.getDefault().language
                || !gpsAdidSent && !TextUtils.isEmpty(gpsAdid))
    }

    fun needTrackInstall(): Boolean {
        return !adidSent && !TextUtils.isEmpty(adid)
    }
}
