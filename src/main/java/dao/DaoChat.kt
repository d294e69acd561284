package dao

import android.database.sqlite.SQLiteDatabase
import com.alvira.datingapp.storage.db.AppDatabase
import com.alvira.datingapp.storage.db.JsonTable
import com.alvira.datingapp.storage.model.Chat
import com.alvira.datingapp.storage.model.enums.DbResultState

/** Chats keyed by the foreign user's id, newest last message first. */
class DaoChat(database: AppDatabase) : JsonTable<Chat>(database, "chats", Chat::class.java) {

    /** The active chats, newest first: what ChatListFragment lists as the latest (active) chats. */
    fun getLatest(): List<Chat> = get(-1).filter { it.isActive }

    fun get(limit: Int): List<Chat> = query(null, arrayOf(), ORDER, limit)

    /** The chats whose last message is older than timestamp. */
    fun getBefore(timestamp: Long, limit: Int): List<Chat> =
            query("last_message_time < ?", arrayOf(timestamp.toString()), ORDER, limit)

    fun find(foreignUserId: String): Chat? = query(KEY, arrayOf(foreignUserId)).firstOrNull()

    /** As find, with the user as last cached in the user table. */
    fun findWithUser(foreignUserId: String): Chat? =
            find(foreignUserId)?.apply { user = database.userDao().find(foreignUserId) ?: user }

    fun delete(chat: Chat) {
        db.delete(table, KEY, arrayOf(chat.foreignUserId))
    }

    fun update(chat: Chat) {
        db.update(table, values(chat), KEY, arrayOf(chat.foreignUserId))
    }

    /**
     * Inserts or replaces the chat. Unless allowEmptyMessage is set, a chat that carries no last
     * message keeps the stored chat's last message text and image.
     */
    fun upsert(chat: Chat, allowEmptyMessage: Boolean): DbResultState {
        val stored = find(chat.foreignUserId)
        if (stored != null && !allowEmptyMessage && chat.lastMessageText == null && chat.lastMessageImage == null) {
            chat.lastMessageText = stored.lastMessageText
            chat.lastMessageImage = stored.lastMessageImage
        }
        return when {
            db.insertWithOnConflict(table, null, values(chat), SQLiteDatabase.CONFLICT_REPLACE) == -1L -> DbResultState.FAILED
            stored == null -> DbResultState.INSERTED
            else -> DbResultState.UPDATED
        }
    }

    private fun values(chat: Chat) =
            row(chat, "foreign_user_id" to chat.foreignUserId, "last_message_time" to chat.lastMessageTime)

    private companion object {
        const val KEY = "foreign_user_id = ?"
        const val ORDER = "last_message_time DESC"
    }
}
