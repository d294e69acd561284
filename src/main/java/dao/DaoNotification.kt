/*
 * Stores notifications with a timestamp column, so get can sort newest first.
 */
package dao

import com.alvira.datingapp.storage.db.AppDatabase
import com.alvira.datingapp.storage.db.JsonTable
import com.alvira.datingapp.storage.model.Notification

class DaoNotification(database: AppDatabase) : JsonTable<Notification>(database, "notifications", Notification::class.java) {

    /**
     * A plain insert adds one row per call.
     */
    fun insert(n: Notification) {
        db.insert(table, null, row(n, "timestamp" to n.timestamp))
    }

    /** All stored notifications, newest first. */
    fun get(): List<Notification> = query(null, arrayOf(), "timestamp DESC")
}
