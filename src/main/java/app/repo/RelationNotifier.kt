/*
 * Turns relation activity such as visits, likes and matches into stored notification records and
 * status-bar notifications. Push data enters through showNotification(data, postEvent), which
 * loads the sender's profile when the data holds a user id and then builds the record in
 * onUserLoaded. getRelations reads the stored records; when the table is empty it fills it by
 * chaining a visits request into a likes request through the two nested callbacks. Database work
 * and request starts run inside execute blocks from BaseRepository, and events are posted on the
 * default EventBus.
 */
package app.repo

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import android.text.TextUtils
import app.enums2.Destination
import app.events.MatchEvent
import app.events.NotificationReceived
import app.notifications.ItemType
import app.notifications.NotificationData
import app.core.App
import app.resids.AppResources.StringIds2
import com.alvira.datingapp.network.response.model.PagingResponse
import com.alvira.datingapp.storage.db.AppDatabase
import com.alvira.datingapp.storage.model.Notification
import com.alvira.datingapp.storage.model.RelationItem
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.RelationState
import org.greenrobot.eventbus.EventBus

class RelationNotifier(context: Context) : BaseRepository(context) {

    /**
     * Passes the loaded profile back into onUserLoaded, together with the original push data and
     * the event flag.
     */
    class UserCallback(private val relationNotifier: RelationNotifier,
                       private val data: NotificationData,
                       private val postEvent: Boolean) : ResultCallback<User>() {
        override fun onFirstResult(user: User) {
            relationNotifier.onUserLoaded(data, postEvent, user)
        }
    }

    class VisitsCallback(private val relationNotifier: RelationNotifier,
                         private val relationRepository: RelationRepository,
                         private val callback: ResultCallback<List<Notification>>) : ResultCallback<PagingResponse>(true) {
        /**
         * Errors from the visits request end the chain: likes are not requested, and the caller's
         * callback gets the errors.
         */
        override fun onErrors(errors: List<Int>) {
            callback.dispatchErrors(errors)
        }

        override fun onException(e: Exception?) {
            callback.dispatchException(e)
        }

        /**
         * Each visit is stored before likes are requested, so the reread in LikesCallback sees both sets.
         */
        override fun onFirstResult(visits: PagingResponse) {
            for (item in (visits.items as List<RelationItem>))
                relationNotifier.addRelationNotification(item)
            relationRepository.getRelations(RelationState.GET_LIKE, 0L, 10, LikesCallback(relationNotifier, callback))
        }
    }

    class LikesCallback(private val relationNotifier: RelationNotifier,
                        private val callback: ResultCallback<List<Notification>>) : ResultCallback<PagingResponse>(true) {
        override fun onErrors(errors: List<Int>) {
            callback.dispatchErrors(errors)
        }

        override fun onException(e: Exception?) {
            callback.dispatchException(e)
        }

        override fun onFirstResult(likes: PagingResponse) {
            for (item in (likes.items as List<RelationItem>))
                relationNotifier.addRelationNotification(item)
            // Rereads the table with fetch false, so if the table is still empty after both
            // requests the caller gets an empty list instead of starting the visits request again.
            relationNotifier.getRelations(callback, false)
        }
    }

    /**
     * Builds a record from a relation, using the first profile image or an empty string and the
     * username as the title. It uses the visit text for GET_VISIT and the like text for every
     * other state, and it opens the user's profile.
     */
    private fun addRelationNotification(item: RelationItem) {
        val n = Notification()
        n.timestamp = item.timestamp
        n.image = if (item.user.images.isNotEmpty()) item.user.images[0] else ""
        n.title = item.user.username
        n.text = context.getString(if (item.state === RelationState.GET_VISIT) StringIds2.q2 else StringIds2.b1)
        n.view = Destination.FOREIGN_PROFILE
        n.viewParam = item.user.id
        AppDatabase.getInstance(context).notificationDao().insert(n)
    }


    fun showNotification(data: NotificationData, postEvent: Boolean) {
        execute {
            // A blank user id skips the profile request, so the record is built from the push data
            // alone.
            if (!TextUtils.isEmpty(data.getUserId())) {
                RelationRepository(context).loadProfile(data.getUserId(), UserCallback(this, data, postEvent))
            } else {
                onUserLoaded(data, postEvent, null)
            }
        }
    }

    private fun onUserLoaded(data: NotificationData, postEvent: Boolean, user: User?) {
        val n = Notification()
        n.fromNotificationData(data)
        // Without a loaded user, the record keeps whatever fromNotificationData copied into it.
        if (user != null) {
            n.viewParam = user.id
            if (user.images.isNotEmpty())
                n.image = user.images[0]
            // Tickers take the user's id and image but keep their own title and text. Other types
            // get the username and a fixed text for each type. Types outside the three listed keep
            // the copied view and text.
            if (data.getType() != ItemType.TICKER) {
                n.title = user.username
                when (data.getType()) {
                    ItemType.MATCH -> {
                        n.view = Destination.CHAT
                        n.text = context.getString(StringIds2.e1)
                    }
                    ItemType.GET_VISIT -> {
                        n.view = Destination.FOREIGN_PROFILE
                        n.text = context.getString(StringIds2.q2)
                    }
                    ItemType.GET_LIKE -> {
                        n.view = Destination.FOREIGN_PROFILE
                        n.text = context.getString(StringIds2.b1)
                    }
                    else -> {}
                }
            }
        }
        // Message pushes are neither stored nor shown here, but they still post the MatchEvent
        // when postEvent is true.
        if (data.getType() != ItemType.MESSAGE) {
            execute {
                AppDatabase.getInstance(context).notificationDao().insert(n)
                App.get(context).getNotifier().showNotification(context, n)
            }
        }
        if (postEvent) {
            EventBus.getDefault().post(MatchEvent(n, data))
        }
    }

    /** Hands a stored notification to the notification list on screen and to the status bar. */
    fun showNotification(context: Context, n: Notification) {
        EventBus.getDefault().post(NotificationReceived(n))
        val manager = NotificationManagerCompat.from(context)
        // The channel must exist before notifying on Android 8 and later, so it is created on
        // every call.
        manager.createNotificationChannel(NotificationChannelCompat.Builder("notifications",
                NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(context.applicationInfo.loadLabel(context.packageManager)).build())
        // MainActivity opens the notification's view, with its parameter as "userId".
        val intent = Intent().setClassName(context, "com.alvira.datingapp.views.MainActivity")
                .putExtra("target", n.view.name).putExtra("userId", n.viewParam)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        val open = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The timestamp, narrowed to Int, serves as the notification id, so two records with the
        // same timestamp replace each other in the status bar.
        manager.notify(n.timestamp.toInt(), NotificationCompat.Builder(context, "notifications")
                .setSmallIcon(context.applicationInfo.icon).setContentTitle(n.title).setContentText(n.text)
                .setContentIntent(open).setAutoCancel(true).build())
    }

    fun getRelations(callback: ResultCallback<List<Notification>>, fetch: Boolean = true) {
        execute { innerGetRelations(callback, fetch) }
    }

    /**
     * Stored records come first: the network is only asked when the table is empty and fetch is
     * true. For example, a first call on an empty table fetches visits, then likes, then rereads
     * the table with fetch false.
     */
    private fun innerGetRelations(callback: ResultCallback<List<Notification>>, fetch: Boolean) {
        val notifications = AppDatabase.getInstance(context).notificationDao().get()
        if (!notifications.isEmpty())
            callback.dispatchResult(notifications)
        else if (fetch) {
            getVisits(callback)
        } else {
            callback.dispatchResult(emptyList())
        }
    }

    // Loads visits first, then likes, storing each as a notification.
    private fun getVisits(callback: ResultCallback<List<Notification>>) {
        execute {
            val relationRepository = RelationRepository(context)
            relationRepository.getRelations(RelationState.GET_VISIT, 0L, 10, VisitsCallback(this, relationRepository, callback))
        }
    }
}
