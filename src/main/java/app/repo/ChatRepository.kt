/*
 * Reads and writes chats in the local database, keeps them in step with the server, and reports
 * results through ResultCallback. fetchChatPage serves a page from the database first and asks the
 * server only for the shortfall. ChatListListener stores each fetched chat through upsertChat
 * before handing it on, so a caller can get two results for one page. The all-chats-loaded flag
 * kept on App decides whether the server is asked at all. loadCandidates chains the current user,
 * a filtered user stream, ChatCandidatesCallback and preloadCandidates to find a user with no
 * messages yet.
 */
package app.repo

import android.content.Context
import android.text.TextUtils
import app.dialogs.DateFormatter
import app.events.ChatDeleted
import app.core.App
import com.alvira.datingapp.network.request.ChatListReq
import com.alvira.datingapp.network.request.DeleteChatReq
import com.alvira.datingapp.network.response.ResponseListener
import com.alvira.datingapp.network.response.model.PagingResponse
import com.alvira.datingapp.storage.db.AppDatabase
import com.alvira.datingapp.storage.model.Chat
import com.alvira.datingapp.storage.model.ChatMessage
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.DbResultState
import events.ChatInserted
import events.ChatUpdated
import org.greenrobot.eventbus.EventBus
import kotlin.random.Random

class ChatRepository(context: Context) : BaseRepository(context) {

    /**
     * Passes whatever getLatest returns, null included, straight to the callback from inside
     * delegate.
     */
    fun fetchLatestChat(callback: ResultCallback<Any?>) {
        delegate {
            val db = AppDatabase.get(context)
                    .chatDao()
            callback.dispatchResult(db.getLatest())
        }
    }

    fun fetchChatPage(lastMessageTime: Long, maxCount: Int, callback: ResultCallback<Any?>) {
        delegate {
            val db = AppDatabase.get(context).chatDao()

            // Starts at the caller's time and moves to the oldest local chat's time, so a server
            // request continues where the local page stopped.
            var lastMessageTimeParam = lastMessageTime
            // A time of zero or less means the first page, read without a time bound.
            val chats = if (lastMessageTimeParam > 0) db.getBefore(lastMessageTimeParam, maxCount) else db.get(maxCount)
            val app = App.get(context)

            if (chats.isNotEmpty()) {
                // The page is marked final only when the app already knows every chat is stored
                // and fewer than maxCount came back; for example, 12 of 20 with the flag set gives
                // a final page.
                callback.dispatchResult(PagingResponse(chats, app.isAllChatsLoaded() && chats.size < maxCount))

                lastMessageTimeParam = chats.last().lastMessageTime
            }

            // For example, with maxCount 20, 12 local chats and the flag unset, the server is
            // asked for 8 more from the twelfth chat's lastMessageTime; an empty local result asks
            // for all 20 from the caller's time.
            if (chats.size < maxCount && !app.isAllChatsLoaded()) {
                //Fetch remote chats
                val remCount = maxCount - chats.size

                ChatListReq.getAll(context, lastMessageTimeParam, remCount)
                        .call(ChatListListener(remCount, app, callback))
            }
        }
    }

    /**
     * Delete a chat complete
     */
    fun deleteChat(foreignUserId: String) {
        // An empty id does nothing and posts no event.
        if (!TextUtils.isEmpty(foreignUserId)) {
            delegate {
                val db = AppDatabase.get(context).chatDao()

                // The server delete, the message removal and the cache clear happen only for a
                // chat stored locally; otherwise nothing happens.
                val chat = db.find(foreignUserId)
                if (chat != null) {
                    db.delete(chat)
                    // The event goes out right after the local delete, before the server request
                    // and the message cleanup start.
                    EventBus.getDefault().post(ChatDeleted(chat))

                    DeleteChatReq(context, foreignUserId).call()

                    MessageDbHelper(context)
                            .deleteMessages(foreignUserId)

                    RelationRepository(context).clearCache()
                }
            }
        }
    }

    /**
     * Receives one server page requested with remCount chats and turns it into the callback's
     * paging result.
     */
    internal inner class ChatListListener(private val remCount: Int, private val app: App, private val callback: ResultCallback<Any?>) : ResponseListener<List<Chat>> {

        internal fun onChatsLoaded(result: List<Chat>) {
            // A page shorter than requested means the server has no more, for example 5 back for 8
            // asked; the flag is saved so later fetchChatPage calls stop asking the server.
            val allLoaded = result.size < remCount
            if (allLoaded) {
                app.setAllChatsLoaded(true)
                app.save()
            }

            //Save it into the local database
            for (chat in result) {
                // Stored with allowEmptyMessage left false, unlike the chats built by createChat.
                upsertChat(chat)
            }

            //Return the remote result
            callback.dispatchResult(PagingResponse(result, allLoaded))
        }

        override fun onFinish(result: List<Chat>) {
            onChatsLoaded(result)
        }

        override fun onBackendError(errorCodes: List<*>) {
            callback.dispatchErrors(errorCodes)
        }

        override fun onRequestError(e: Exception?) {
            callback.dispatchException(e)
        }
    }

    /**
     * Delivers the first candidate that has no chat messages yet.
     */
    private fun preloadCandidates(candidates: ArrayList<User>, callback: ResultCallback<Any?>) {
        // Works through the list one user at a time, removing the head each round, so the shared
        // list shrinks until a user qualifies or the list runs out.
        if (!candidates.isEmpty()) {
            val user = candidates.removeAt(0)

            // sameThread is true, so the next step runs on whatever thread loadPage reports from.
            val chatCallback = object : ResultCallback<Any?>(true) {

                override fun onFirstResult(data: Any?) {
                    onChatsPage(data as PagingResponse)
                }

                private fun onChatsPage(data: PagingResponse) {
                    // A page of one message is enough to tell whether any message exists; a user
                    // who has one is skipped and the next candidate is tried.
                    if (data.hasItems()) {
                        preloadCandidates(candidates, callback)
                    } else {
                        callback.dispatchResult(user)
                    }
                }

                // onStart runs before an error or exception is delivered, so a failed message load
                // also hands this user on as the result.
                override fun onStart() {
                    callback.dispatchResult(user)
                }
            }
            MessageDbHelper(context)
                    .loadPage(user.id, 0L, 1, chatCallback)
        } else {
            // Reached both when no candidates came back and when every candidate already has
            // messages.
            callback.dispatchException(Exception("Cannot find user without chat"))
        }
    }

    /**
     * Relays the candidate list to candidatesCallback, then starts the search for a user without
     * messages; errors and exceptions go only to the main callback.
     */
    private inner class ChatCandidatesCallback(private val candidatesCallback: ResultCallback<Any?>, private val callback: ResultCallback<Any?>) : ResultCallback<Any?>(true) {

        override fun onFirstResult(data: Any?) {
            onCandidates(data as List<User>)
        }

        private fun onCandidates(data: List<User>) {
            candidatesCallback.dispatchResult(data)

            // A copy, because preloadCandidates removes entries and the received list must stay
            // intact for candidatesCallback.
            val candidates = ArrayList<User>(data.toList())
            preloadCandidates(candidates, callback)
        }

        override fun onException(e: Exception?) {
            callback.dispatchException(e)
        }

        override fun onErrors(errorCodes: List<Int>) {
            callback.dispatchErrors(errorCodes)
        }
    }

    fun findChat(foreignUserId: String, callback: ResultCallback<Any?>) {
        delegate {
            val chat = AppDatabase
                    .get(context)
                    .chatDao()
                    .findWithUser(foreignUserId)

            // A missing chat is reported as an exception call with null rather than as a null
            // result.
            if (chat != null) {
                callback.dispatchResult(chat)
            } else {
                callback.dispatchException(null)
            }
        }
    }

    /**
     * Runs the lookup directly on the calling thread, without delegate, and reports false for an
     * unknown chat.
     */
    fun hasLoadedAllMessages(foreignUserId: String): Boolean {
        val db = AppDatabase.get(context).chatDao()
        val chat = db.find(foreignUserId)

        return chat != null && chat.allMessagesLoaded
    }

    /**
     * Loads random users matching the current user's filter as chat candidates
     * and then looks for one without chat messages.
     */
    fun loadCandidates(callback: ResultCallback<Any?>, callbackCandidates: ResultCallback<Any?>) {
        //Get User Filter
        UserRepository(context).loadCurrentUser(object : ResultCallback<User>(true) {
            override fun onReceive(result: User) {
                onUserLoaded(result)
            }

            private fun onUserLoaded(user: User) {
                // These bounds replace whatever ages the loaded user's filter held before it goes
                // to getStreamByFilter, which also gets a random first argument from 10 to 99 and
                // a second argument of 20.
                user.filter.minAge = 18
                user.filter.maxAge = 80

                // Get a couple of random users
                RelationRepository(context).getStreamByFilter(
                        Random.nextInt(10, 100),
                        20,
                        ChatCandidatesCallback(callbackCandidates, callback),
                        user.filter,
                        true
                )
            }
        })
    }

    /**
     * Returns the unread count and resets it, so a second call returns 0; for example, countNew 3
     * gives 3, stores 0 and marks that user's messages read.
     */
    fun takeNewCount(foreignUserId: String): Int {
        val chatDao = AppDatabase.get(context).chatDao()
        val chat = chatDao.find(foreignUserId)

        //Reset the counter
        var previous = 0
        if (chat != null) {
            // With no new messages nothing is written and no messages are marked read.
            if (chat.countNew > 0) {
                previous = chat.countNew
                chat.countNew = 0

                //Save it
                chatDao.update(chat)

                //Reset the chat counter
                AppDatabase.get(context).messageDao().markRead(foreignUserId)
            }
        }

        return previous
    }

    /**
     * Facilitate creating a chat
     *
     * @param foreignUserId The ID of the user we are chatting with
     * @param message The message sent to the chat
     */
    fun createChat(foreignUserId: String, message: ChatMessage? = null, user: User? = null) {
        // An empty id creates nothing and posts no event.
        if (!TextUtils.isEmpty(foreignUserId)) {
            val chat = Chat()
            chat.foreignUserId = foreignUserId

            if (user != null) {
                chat.user = user
            }

            chat.setLastMessage(message)
            // active is computed from the lastMessageTime that setLastMessage left on the chat,
            // which may come from a null message.
            chat.active = DateFormatter.computeActive(chat.lastMessageTime)
            //Allow empty last message

            val status = upsertChat(chat, true)

            //If the status is not failed, post the event
            if (status != DbResultState.FAILED) {
                // INSERTED posts ChatInserted; any other non-failed state posts ChatUpdated.
                val event = if (status == DbResultState.INSERTED)
                    ChatInserted(chat)
                else
                    ChatUpdated(chat)

                EventBus.getDefault().post(event)
            }
        }
    }

    /**
     * Returns FAILED without touching the database when no foreign user id can be found; otherwise
     * it returns whatever chatDao.upsert reports.
     */
    fun upsertChat(chat: Chat, allowEmptyMessage: Boolean = false): DbResultState {
        //Store the user
        if (!TextUtils.isEmpty(chat.user.id)) {
            //First make sure the user is cached locally
            RelationRepository(context).cacheUser(chat.user)

            //Make sure the foreign user id is present
            chat.foreignUserId = chat.user.id
        }

        //If the foreign user id is not present, abort
        if (!TextUtils.isEmpty(chat.foreignUserId)) {
            // Reached only with a non-empty foreignUserId, which the chat's user id overrides
            // whenever that id is set.
            val db = AppDatabase.get(context)
            val chatDao = db.chatDao()

            // Looked up only so that a newer stored active time is not overwritten by an older
            // one.
            var localChat = chatDao.find(chat.foreignUserId)
            if (localChat != null) {
                // With a stored chat, the later of the two active times is kept.
                chat.active = maxOf(chat.active, localChat.active)
            }

            return chatDao.upsert(chat, allowEmptyMessage)
        }

        return DbResultState.FAILED
    }

    /**
     * Writes only when the flag is not already set, so repeated calls cost one lookup and no
     * update.
     */
    fun markAllMessagesLoaded(foreignUserId: String) {
        val db = AppDatabase.get(context)
        val chat = db.chatDao().find(foreignUserId)

        if (chat != null && !chat.allMessagesLoaded) {
            chat.allMessagesLoaded = true
            db.chatDao().update(chat)
        }
    }
}
