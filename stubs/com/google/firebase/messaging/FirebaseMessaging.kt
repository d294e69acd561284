// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): the registration token is
// made on the device, once per process ("fcm:" and a random UUID); a push a backend in the same
// process sends to that token (deliver) reaches the app's FirebaseMessagingService.
package com.google.firebase.messaging

import android.app.ActivityThread
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val id = "fcm:" + UUID.randomUUID()

    val token: Task<String> get() = Tasks.forResult(id)

    companion object {
        private val instance = FirebaseMessaging()
        @JvmStatic fun getInstance() = instance

        /** The push service's side: hands the data to this device's app when the token is its own. */
        @JvmStatic fun deliver(token: String, data: Map<String, String>) {
            if (token == instance.id) FirebaseMessagingService.deliver(ActivityThread.currentApplication(), RemoteMessage(data))
        }
    }
}
