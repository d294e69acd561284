package dao

import android.content.ContentValues
import android.database.Cursor
import com.alvira.datingapp.storage.db.AppDatabase
import com.alvira.datingapp.storage.db.JsonTable
import com.alvira.datingapp.storage.model.ChatMessage
import com.alvira.datingapp.storage.model.enums.DbResultState

/**
 * Chat messages of each foreign user. ownId is the local row id; unsent messages (id 0) count as
 * the newest.
 */
class DaoMessage(database: AppDatabase) : JsonTable<ChatMessage>(database, "messages", ChatMessage::class.java) {

    /**
     * Stores the message, or updates the row that holds its server id or its client id.
     * Sets ownId.
     */
    fun insert(message: ChatMessage): DbResultState {
        val ownId = db.rawQuery("SELECT own_id FROM messages WHERE (message_id = ? AND message_id > 0) OR (client_id = ? AND client_id <> '')",
                arrayOf(message.id.toString(), message.clientId ?: "")).use { if (it.moveToFirst()) it.getLong(0) else 0L }
        if (ownId > 0) {
            message.ownId = ownId
            update(message)
            return DbResultState.UPDATED
        }
        message.ownId = db.insert(table, null, values(message))
        return if (message.ownId == -1L) DbResultState.FAILED else DbResultState.INSERTED
    }

    /** Rewrites the row of message.ownId. */
    fun update(message: ChatMessage) {
        db.update(table, values(message), "own_id = ?", arrayOf(message.ownId.toString()))
    }

    /**
     * Up to limit messages of the chat with foreignUserId, newest first: with lastId <= 0 the
     * newest (unsent ones included), else those with a server id below lastId.
     */
    fun getBefore(foreignUserId: String, lastId: Long, limit: Int): List<ChatMessage> =
            if (lastId <= 0) query(KEY, arrayOf(foreignUserId), ORDER, limit)
            else query("$KEY AND message_id > 0 AND message_id < ?", arrayOf(foreignUserId, lastId.toString()), ORDER, limit)

    fun markRead(foreignUserId: String) {
        db.update(table, ContentValues().apply { put("unread", 0) }, KEY, arrayOf(foreignUserId))
    }

    fun delete(foreignUserId: String) {
        db.delete(table, KEY, arrayOf(foreignUserId))
    }

    override fun read(c: Cursor, item: ChatMessage) = item.apply {
        ownId = c.getLong(c.getColumnIndexOrThrow("own_id"))
        unread = c.getInt(c.getColumnIndexOrThrow("unread")) != 0
    }

    private fun values(m: ChatMessage) = row(m, "message_id" to m.id, "client_id" to m.clientId,
            "foreign_user_id" to m.foreignUserId, "unread" to m.unread)

    private companion object {
        const val KEY = "foreign_user_id = ?"
        const val ORDER = "message_id = 0 DESC, message_id DESC, own_id DESC"
    }
}
