/*
 * Registers the device with a GET to /auth/registerDevice and parses the reply into a Client.
 * addDefaults holds the device and app parameters and is shared with ConnectReq, so both requests
 * send the same set for the same stored client.
 */
package com.alvira.datingapp.network.request

import android.content.Context
import android.text.TextUtils
import app.dialogs.DateFormatter
import app.dialogs.DeviceIdProvider
import app.dialogs.Md5Utils
import app.dialogs.PixelUtils
import com.alvira.datingapp.network.response.handler.ClientResponseHandler
import com.alvira.datingapp.storage.model.Client
import java.util.Locale

class ClientConnectReq (context: Context, client: Client) : BaseRequest<Client>(
    context,
    "GET",
    "/auth/registerDevice",
    ClientResponseHandler(),
    canUseOld = false
) {

    init {
        addDefaults(context, client, this)
    }

    companion object {
        /**
         * Generic over T so it can fill any request type; the four client fields at the end are
         * added only when non-empty, so a client without a push token or ids sends just the fixed
         * set.
         */
        fun <T> addDefaults(context: Context, client: Client, req: BaseRequest<T>) {
            req.addParam("deviceId", DeviceIdProvider.getDeviceId(context))
            req.addParam("osClient", 2)
            req.addParam("whitelabelId", 8)
            req.addParam("versionApp", "g_122")
            req.addParam("locale", Locale.getDefault().language)
            req.addParam("pixelDensity", PixelUtils.getPixelDensity(context))
            req.addParam("timezone", DateFormatter.getTimezone())
            req.addParam("backendVersion", 15)
            req.addParam("isWebDownload", false)
            if (!TextUtils.isEmpty(client.pushToken)) {
                req.addParam("registerId", client.pushToken)
            }
            if (!TextUtils.isEmpty(client.gpsAdid)) {
                // The GPS advertising id is sent here only as an uppercase MD5 hex string from
                // Md5Utils.
                val hashedGpsAdid = Md5Utils.encryptMd5(client.gpsAdid).uppercase()
                req.addParam("gps_adid_upper_md5", hashedGpsAdid)
            }
            if (!TextUtils.isEmpty(client.adid)) {
                req.addParam("adid", client.adid)
            }
            if (!TextUtils.isEmpty(client.trackerName)) {
                req.addParam("trackerName", client.trackerName)
            }
        }
    }
}
