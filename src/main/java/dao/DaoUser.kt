package dao

import android.database.sqlite.SQLiteDatabase
import com.alvira.datingapp.storage.db.AppDatabase
import com.alvira.datingapp.storage.db.JsonTable
import com.alvira.datingapp.storage.model.User

/** Users seen in chats, relations and profiles, keyed by id. */
class DaoUser(database: AppDatabase) : JsonTable<User>(database, "users", User::class.java) {

    fun cache(user: User) = save(user)

    fun save(user: User) {
        db.insertWithOnConflict(table, null, row(user, "id" to user.id), SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun find(id: String): User? = query("id = ?", arrayOf(id)).firstOrNull()

    /** Drops the users that no chat and no relation refers to. */
    fun clearUnused() {
        db.delete(table, "id NOT IN (SELECT foreign_user_id FROM chats) AND id NOT IN (SELECT foreign_user_id FROM relations)", null)
    }
}
