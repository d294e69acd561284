// Stand-in for Firebase Cloud Messaging's service base class (com.google.firebase.messaging): the
// app's service for the MESSAGING_EVENT action gets each message FirebaseMessaging.deliver hands
// to this device, on a worker thread, as the messaging library would.
package com.google.firebase.messaging

import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null

    private fun handle(app: Application, message: RemoteMessage) {
        attachBaseContext(app)
        onCreate()
        onMessageReceived(message)
        onDestroy()
    }

    internal companion object {
        fun deliver(app: Application, message: RemoteMessage) {
            val intent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
            for (info in app.packageManager.queryIntentServices(intent, 0)) Thread {
                (Class.forName(info.serviceInfo.name).getDeclaredConstructor().newInstance() as FirebaseMessagingService).handle(app, message)
            }.start()
        }
    }
}
