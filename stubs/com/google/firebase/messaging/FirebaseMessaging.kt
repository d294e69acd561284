// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): no push service; the
// registration token is made on the device, once per process ("fcm:" and a random UUID).
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val id = "fcm:" + UUID.randomUUID()

    val token: Task<String> get() = Tasks.forResult(id)

    companion object {
        private val instance = FirebaseMessaging()
        @JvmStatic fun getInstance() = instance
    }
}
