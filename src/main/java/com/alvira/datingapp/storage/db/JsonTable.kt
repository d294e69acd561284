package com.alvira.datingapp.storage.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.google.gson.Gson

/**
 * One table of AppDatabase: each row keeps its model as Gson JSON in "json", beside the columns
 * the queries filter and sort on.
 */
abstract class JsonTable<T>(protected val database: AppDatabase, protected val table: String, private val type: Class<T>) {

    protected val db: SQLiteDatabase
        get() = database.writableDatabase

    protected fun row(item: T, vararg columns: Pair<String, Any?>) = ContentValues().apply {
        put("json", GSON.toJson(item))
        for ((key, value) in columns) when (value) {
            null -> putNull(key)
            is Long -> put(key, value)
            is Int -> put(key, value)
            is Boolean -> put(key, if (value) 1 else 0)
            else -> put(key, value.toString())
        }
    }

    /** Rows matching where (or all), in the given order, at most limit (-1: no limit). */
    protected fun query(where: String?, args: Array<String>, order: String? = null, limit: Int = -1): List<T> {
        val sql = "SELECT * FROM $table" + (if (where != null) " WHERE $where" else "") +
                (if (order != null) " ORDER BY $order" else "") + " LIMIT ?"
        return db.rawQuery(sql, args + limit.toString()).use { c ->
            val list = ArrayList<T>()
            while (c.moveToNext()) list.add(read(c, GSON.fromJson(c.getString(c.getColumnIndexOrThrow("json")), type)))
            list
        }
    }

    /** Lets a table copy the columns it changes in place (ids, flags) onto the model read. */
    protected open fun read(c: Cursor, item: T): T = item

    companion object {
        val GSON = Gson()
    }
}
