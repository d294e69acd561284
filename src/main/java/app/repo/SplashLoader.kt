package app.repo

import android.content.Context
import app.core.App
import com.alvira.datingapp.network.request.ClientConnectReq
import com.alvira.datingapp.network.request.GetViewSettingReq
import com.alvira.datingapp.storage.model.Client
import com.alvira.datingapp.storage.model.ViewSettings

/**
 * Registers this device with the backend (the stored Client and its clientHash) and keeps the view
 * settings in App up to date.
 */
class SplashLoader(context: Context) : BaseRepository(context) {

    /** Fetches the view settings into App; they apply from the next screen on. */
    fun load() {
        call(GetViewSettingReq(context), object : ResultCallback<ViewSettings>(true) {
            override fun onReceive(result: ViewSettings) {
                App.from(context).updateViewSettings(result)
            }
        })
    }

    /** Registers the device when the stored Client needs it; the callback gets the Client either way. */
    fun loadClient(callback: ResultCallback<Client>? = null) {
        execute {
            val client = App.from(context).settings
            if (client.needSync()) register(client, callback) else callback?.dispatchResult(client)
        }
    }

    fun updateDeviceId(id: String) {
        execute {
            val client = App.from(context).settings
            if (client.pushToken != id) {
                client.pushToken = id
                client.tokenSent = false
                App.from(context).save()
            }
            loadClient()
        }
    }

    fun sendAttribution(adid: String?, trackerName: String?) {
        execute {
            val client = App.from(context).settings
            client.adid = adid ?: ""
            client.trackerName = trackerName ?: ""
            App.from(context).save()
            if (client.needTrackInstall()) register(client, null)
        }
    }

    /** Forgets the registration, so the next load registers the device again. */
    fun clearCache() {
        val app = App.from(context)
        app.settings.clientHash = ""
        app.save()
    }

    // The backend answers with the registration; what this device sent is kept and marked sent.
    private fun register(client: Client, callback: ResultCallback<Client>?) {
        call(ClientConnectReq(context, client), object : ResultCallback<Client>(true) {
            override fun onReceive(result: Client) {
                result.pushToken = client.pushToken
                result.adid = client.adid
                result.trackerName = client.trackerName
                result.gpsAdid = client.gpsAdid
                result.tokenSent = client.pushToken.isNotEmpty()
                result.adidSent = client.adid.isNotEmpty()
                result.gpsAdidSent = client.gpsAdid.isNotEmpty()
                val app = App.from(context)
                app.settings = result
                app.save()
                callback?.dispatchResult(result)
            }

            override fun onErrors(errorCodes: List<Int>) {
                callback?.dispatchErrors(errorCodes)
            }

            override fun onException(e: Exception?) {
                callback?.dispatchException(e)
            }
        })
    }
}
