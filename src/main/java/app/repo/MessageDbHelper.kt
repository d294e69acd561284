/*
 * Keeps the stored messages of each chat and sends new ones, with database and send work queued
 * through execute on the shared serial repository thread. A new message is built by the
 * sendMessage overload that takes both users, its chat is created, and then the private send runs.
 * send stores the message and posts it, then applies the backend's answer to both the message and
 * the current user. A resend clears the coins flag and goes through the same send.
 */
package app.repo

import android.content.Context
import com.alvira.datingapp.network.request.SendMessageReq
import com.alvira.datingapp.network.response.ErrorCodes
import com.alvira.datingapp.network.response.ResponseListener
import com.alvira.datingapp.network.response.model.PagingResponse
import com.alvira.datingapp.network.response.model.SendMessageBackendResponse
import com.alvira.datingapp.network.response.model.SendMessageResponse
import com.alvira.datingapp.storage.db.AppDatabase
import com.alvira.datingapp.storage.model.ChatMessage
import com.alvira.datingapp.storage.model.ShopItem
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.DbResultState
import com.alvira.datingapp.storage.model.enums.ShopItemType
import java.util.UUID

/**
 * The stored messages of each chat, and sending: a message is stored before it goes out and
 * updated with the backend's answer, so a failed one can be sent again.
 */
class MessageDbHelper(context: Context) : BaseRepository(context) {

    /** Up to count stored messages older than lastId (lastId <= 0: the newest); a short page is the last. */
    fun loadPage(foreignUserId: String, lastId: Long, count: Int, callback: ResultCallback<Any?>) {
        execute {
            val messages = AppDatabase.get(context).messageDao().getBefore(foreignUserId, lastId, count)
            // With count 20 and 12 rows found, allLoaded is true; exactly 20 rows leaves it false,
            // so one more page, possibly empty, is asked for.
            callback.dispatchResult(PagingResponse(messages, messages.size < count))
        }
    }

    /** Sends a shop item from the current user to [user]. */
    fun sendMessage(user: User, shopItem: ShopItem, callback: ResultCallback<Any?>) {
        execute {
            val myUser = UserRepository(context).getCurrentUser()
            // When no current user is stored, nothing is sent and the callback is never called.
            if (myUser != null) sendMessage(myUser, user, shopItem, "", callback)
        }
    }

    /**
     * The message is built on the caller's thread; creating the chat and sending are queued on the
     * repository thread, or run at once when already on it.
     */
    fun sendMessage(myUser: User, chatUser: User, item: ShopItem, text: String, callback: ResultCallback<Any?>) {
        val message = ChatMessage()
        // A fresh random clientId tells this message apart before the backend gives it an id.
        message.clientId = UUID.randomUUID().toString()
        message.senderId = myUser.id
        message.foreignUserId = chatUser.id
        message.foreignUser = chatUser
        message.message = text
        // An item without a type goes out as a plain MESSAGE.
        message.type = item.type ?: ShopItemType.MESSAGE
        message.shopItemId = item.id
        message.shopItem = item
        message.price = item.price
        message.image = item.image
        message.giphyId = item.giphyId
        message.giphySlug = item.giphySlug
        message.giphySearch = item.giphySearch
        message.timestamp = System.currentTimeMillis()
        // localTimestamp keeps the creation time, because timestamp is replaced by the backend's
        // on success.
        message.localTimestamp = message.timestamp
        execute {
            ChatRepository(context).createChat(chatUser.id, message, chatUser)
            send(myUser, message, callback)
        }
    }

    fun resendMessage(message: ChatMessage, callback: ResultCallback<Any?>) {
        execute {
            val myUser = UserRepository(context).getCurrentUser()
            if (myUser != null) {
                // Cleared before the send; send sets it again if the backend still reports too few
                // coins.
                message.coinsToLow = false
                send(myUser, message, callback)
            }
        }
    }

    private fun send(myUser: User, message: ChatMessage, callback: ResultCallback<Any?>) {
        // Counts every attempt, resends included; the insert just after stores the count.
        message.sendBackendAttemptCounter++
        insertMessage(message)
        // Only this one message is in the request, so its answer is messages[0].
        SendMessageReq(context, listOf(message)).call(object : ResponseListener<SendMessageBackendResponse> {
            override fun onFinish(result: SendMessageBackendResponse) {
                // Only the first answered message's errors are read; an answer without messages
                // counts as no errors.
                val errors = result.messages.firstOrNull()?.errors ?: emptyList()
                // Too few coins is not passed on as an error: the message is flagged, the user is
                // still updated, and the callback gets a normal result.
                if (errors.contains(ErrorCodes.NOT_ENOUGH_COINS.errorNumber)) {
                    message.coinsToLow = true
                } else if (errors.isNotEmpty()) {
                    callback.dispatchErrors(errors)
                    // Any other error returns here, so neither the message nor the user takes the
                    // answer.
                    return
                } else {
                    message.id = result.messages[0].messageId
                    message.timestamp = result.messages[0].timestamp
                }
                // Reached on success or on too few coins; the backend's remaining coins and free
                // items replace the user's.
                myUser.coinsCount = result.remainingUserCoins
                myUser.freeItems = ArrayList(result.remainingFreeItems)
                UserRepository(context).storeUser(myUser)
                // The second insert and the dispatch are queued on the repository thread.
                execute {
                    insertMessage(message)
                    callback.dispatchResult(SendMessageResponse(myUser, message))
                }
            }

            override fun onBackendError(errors: List<*>) {
                callback.dispatchErrors(errors)
            }

            override fun onRequestError(e: Exception?) {
                callback.dispatchException(e)
            }
        })
    }

    /** A message shown in its chat: an unread one marks the chat read. */
    fun processMessage(message: ChatMessage) {
        if (message.unread) {
            // Cleared on the object first, so a second call for the same message does not take the
            // chat's count again.
            message.unread = false
            execute { ChatRepository(context).takeNewCount(message.foreignUserId) }
        }
    }

    fun deleteMessages(foreignUserId: String) {
        // Removes every stored message of that chat.
        execute { AppDatabase.get(context).messageDao().delete(foreignUserId) }
    }

    /** Stores the message, or updates the stored one with its id. */
    fun insertMessage(message: ChatMessage): DbResultState = AppDatabase.get(context).messageDao().insert(message)
}
