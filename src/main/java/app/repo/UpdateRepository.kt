/*
 * Pulls every change since the last update in one request and applies it locally: counters on App,
 * chats, messages and received relations. UpdateDataListener writes each part through
 * ChatRepository, MessageDbHelper and RelationRepository.createRelation. It posts an EventBus
 * event for each stored chat or message, and one for each non-empty relation group. App.lastUpdate
 * is the request cursor and is replaced by the server timestamp, so each call continues from the
 * previous response.
 */
package app.repo

import android.content.Context
import com.alvira.datingapp.network.request.UpdateDataReq
import com.alvira.datingapp.network.response.ResponseListener
import com.alvira.datingapp.network.response.model.UpdateDataResponse
import com.alvira.datingapp.storage.model.RelationItem
import com.alvira.datingapp.storage.model.enums.DbResultState
import com.alvira.datingapp.storage.model.enums.RelationState
import events.ChatInserted
import events.ChatUpdated
import events.MessageChangedEvent
import events.MessageInserted
import events.RelationsUpdated
import app.core.App
import org.greenrobot.eventbus.EventBus

class UpdateRepository(context: Context) : BaseRepository(context) {
    fun updateData(callback: ResultCallback<Any?>? = null) {
        val app: App = App.get(context)
        // The request asks only for changes since app.lastUpdate.
        UpdateDataReq(context, app.lastUpdate).call(UpdateDataListener(app, this, callback), false)
    }

    class UpdateDataListener(
        private val app: App,
        private val repo: UpdateRepository,
        private val callback: ResultCallback<Any?>?
    ) : ResponseListener<UpdateDataResponse> {
        override fun onFinish(result: UpdateDataResponse) {
            app.counters.visitorCount=result.countVisitors
            app.counters.likeCount=result.countLikes
            app.counters.messageCount=result.countMessages
            // The cursor moves to the server's timestamp before the chats, messages and relations
            // are stored.
            app.lastUpdate = result.timestamp
            app.counters.save(repo.context)
            val chatHelper: ChatRepository =
                ChatRepository(repo.context)
            val msgHelper: MessageDbHelper = MessageDbHelper(repo.context)
            val relHelper: RelationRepository = RelationRepository(repo.context)
            for (chat in result.chats) {
                val status: DbResultState? = chatHelper.upsertChat(chat)
                // A FAILED upsert posts no event. INSERTED posts ChatInserted, and any other
                // status, including null, posts ChatUpdated.
                if (status != DbResultState.FAILED) {
                    val event =
                        if (status === DbResultState.INSERTED) ChatInserted(chat) else ChatUpdated(
                            chat
                        )
                    EventBus.getDefault().post(event)
                }
            }
            for (message in result.messages) {
                // Same rule as for chats: MessageInserted for a new row and MessageChangedEvent
                // for any other status that is not FAILED.
                val status: DbResultState? = msgHelper.insertMessage(message)
                if (status != DbResultState.FAILED) {
                    val event =
                        if (status === DbResultState.INSERTED) MessageInserted(message) else MessageChangedEvent(
                            message
                        )
                    EventBus.getDefault().post(event)
                }
            }
            var changed: MutableList<RelationItem> = ArrayList()
            for (user in result.likes) {
                // createRelation stores each item with the current time. GET_LIKE is not in
                // storeRelation's sync list, so nothing is sent back to the server.
                changed.add(relHelper.createRelation(RelationState.GET_LIKE, user))
            }
            if (!changed.isEmpty()) {
                // One event carries every relation of the group, and none is posted for an empty
                // group.
                EventBus.getDefault().post(RelationsUpdated(RelationState.GET_LIKE, changed))
            }
            // Each group gets a new list, so the three events do not share items.
            changed = ArrayList()
            for (user in result.visitors) {
                changed.add(relHelper.createRelation(RelationState.GET_VISIT, user))
            }
            if (!changed.isEmpty()) {
                EventBus.getDefault().post(RelationsUpdated(RelationState.GET_VISIT, changed))
            }
            changed = ArrayList()
            for (user in result.favs) {
                changed.add(relHelper.createRelation(RelationState.FAVORITE, user))
            }
            if (!changed.isEmpty()) {
                EventBus.getDefault().post(RelationsUpdated(RelationState.FAVORITE, changed))
            }
            // The optional callback gets true only after chats, messages and all three relation
            // groups have been processed.
            if (callback != null) {
                callback.dispatchResult(true)
            }
        }

        /**
         * Without a callback, backend errors and request exceptions are not passed on.
         */
        override fun onBackendError(errors: List<*>) {
            if (callback != null) {
                callback.dispatchErrors(errors)
            }
        }

        override fun onRequestError(e: Exception?) {
            if (callback != null) {
                callback.dispatchException(e)
            }
        }

    }
}
