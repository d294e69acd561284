/*
 * Stores each relation with its foreign user, state name and timestamp, and tracks which rows
 * still need sending. Insert stores rows of a SENT state as unsynced. getUnsynced returns those
 * oldest first, and markSynced flags them. Rows are matched by user, state and timestamp together,
 * so markSynced needs items whose timestamps equal the stored ones.
 */
package dao

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.alvira.datingapp.storage.db.AppDatabase
import com.alvira.datingapp.storage.db.JsonTable
import com.alvira.datingapp.storage.model.RelationItem
import com.alvira.datingapp.storage.model.enums.RelationState

/**
 * Relations, one row per foreign user and state, newest first. Rows of the states the user sends
 * (those RelationRepository.storeRelation syncs) start unsynced.
 */
class DaoRelationItem(database: AppDatabase) : JsonTable<RelationItem>(database, "relations", RelationItem::class.java) {

    fun byState(state: RelationState, limit: Int): List<RelationItem> =
            query("state = ?", arrayOf(state.name), ORDER, limit)

    /**
     * For paging, pass the timestamp of the last item of the previous page; only strictly older
     * rows come back.
     */
    fun byStateBefore(state: RelationState, limit: Int, timestamp: Long): List<RelationItem> =
            query("state = ? AND timestamp < ?", arrayOf(state.name, timestamp.toString()), ORDER, limit)

    fun insert(item: RelationItem) {
        // Rows of states outside SENT are written as already synced, so getUnsynced never returns
        // them.
        db.insertWithOnConflict(table, null, row(item, "foreign_user_id" to item.foreignUserId, "state" to item.state.name,
                "timestamp" to item.timestamp, "synced" to (item.state !in SENT)), SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Sorted by ascending timestamp, so pending relations come back in the order they were made.
     */
    fun getUnsynced(): List<RelationItem> = query("synced = 0", arrayOf(), "timestamp")

    fun markSynced(items: List<RelationItem>) {
        for (item in items) {
            // One update per item; an item with no exact match changes nothing.
            db.update(table, ContentValues().apply { put("synced", 1) }, "foreign_user_id = ? AND state = ? AND timestamp = ?",
                    arrayOf(item.foreignUserId, item.state.name, item.timestamp.toString()))
        }
    }

    fun delete(foreignUserId: String, state: RelationState) {
        // Removes every row of that user in that state, whatever its timestamp.
        db.delete(table, "foreign_user_id = ? AND state = ?", arrayOf(foreignUserId, state.name))
    }

    fun deleteByForeignUserId(foreignUserId: String) {
        db.delete(table, "foreign_user_id = ?", arrayOf(foreignUserId))
    }

    private companion object {
        const val ORDER = "timestamp DESC"
        /**
         * Only these states produce unsynced rows.
         */
        val SENT = setOf(RelationState.LIKE, RelationState.DISLIKE, RelationState.VISIT, RelationState.BLOCK, RelationState.SEND_FAVORITE)
    }
}
