package app.notifications

import app.repo.RelationNotifier
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson

/** Receives the backend's pushes: their data pairs are NotificationData's fields (type, userId, ...). */
class PushService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val gson = Gson()
        RelationNotifier(applicationContext).showNotification(gson.fromJson(gson.toJsonTree(message.data), NotificationData::class.java), true)
    }
}
