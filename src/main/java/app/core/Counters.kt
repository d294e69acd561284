package app.core

import android.content.Context
import app.interaction.InteractionType
import com.alvira.datingapp.network.request.ClearCounterReq
import events.SyncEvent
import org.greenrobot.eventbus.EventBus

/**
 * The unread counts behind the badges: visitors, likes, chats with new messages and notifications.
 * Stored with App; every change saved here tells the screens through a SyncEvent.
 */
class Counters {
    var visitorCount = 0
    var likeCount = 0
    var messageCount = 0
    var notificationCount = 0

    var profileVisitors: Int
        get() = visitorCount
        set(value) { visitorCount = value }
    var matchMeCount: Int
        get() = likeCount
        set(value) { likeCount = value }
    var newMessageCount: Int
        get() = messageCount
        set(value) { messageCount = value }

    fun getVisitors() = visitorCount
    fun getLikes() = likeCount
    fun getUnreadChats() = messageCount
    fun getNotifications() = notificationCount

    fun save(context: Context) {
        App.from(context).save()
        EventBus.getDefault().post(SyncEvent())
    }

    fun refresh(context: Context) = save(context)

    fun markLikesRead(context: Context) {
        likeCount = 0
        ClearCounterReq(context, InteractionType.LIKES).call()
        save(context)
    }

    fun markVisitsRead(context: Context) {
        visitorCount = 0
        ClearCounterReq(context, InteractionType.VISITORS).call()
        save(context)
    }

    fun markNotificationsRead(context: Context) {
        notificationCount = 0
        save(context)
    }
}
