/*
 * Opens the app's SQLite cache file app.db at schema version 1 and hands out one shared helper per
 * process through get. A DAO for each table is built on that helper. onCreate runs the SCHEMA
 * statements when the file is first created, and clearAllTables empties every table listed in
 * TABLES while keeping the tables themselves.
 */
package com.alvira.datingapp.storage.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.dao.RelationDao
import dao.DaoChat
import dao.DaoMessage
import dao.DaoNotification
import dao.DaoPurchase
import dao.DaoRelationItem
import dao.DaoShopItem
import dao.DaoUser

/**
 * The local cache of chats, messages, users, relations, notifications, purchase packs and shop
 * items: one table per model, one database per process.
 */
class AppDatabase private constructor(context: Context) : SQLiteOpenHelper(context, "app.db", null, 1) {

    /**
     * Each DAO is created once, together with the single helper; the accessor functions below
     * return these same objects on every call.
     */
    private val chats = DaoChat(this)
    private val messages = DaoMessage(this)
    private val users = DaoUser(this)
    private val notifications = DaoNotification(this)
    val relationDao = DaoRelationItem(this)
    val purchaseDao = DaoPurchase(this)
    val shopItemDao = DaoShopItem(this)

    fun chatDao() = chats
    fun messageDao() = messages
    fun userDao() = users
    fun notificationDao() = notifications
    /**
     * Returns the same object as the relationDao property, typed as the RelationDao interface.
     */
    fun relationDao(): RelationDao = relationDao

    override fun onCreate(db: SQLiteDatabase) {
        // Runs only when app.db is first created, executing the statements in array order; an
        // existing file keeps its tables unchanged.
        for (sql in SCHEMA) db.execSQL(sql)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun clearAllTables() {
        val db = writableDatabase
        // delete with a null where clause removes every row, but AUTOINCREMENT ids keep rising
        // rather than restarting.
        for (table in TABLES) db.delete(table, null, null)
    }

    companion object {
        private val SCHEMA = arrayOf(
                "CREATE TABLE chats (foreign_user_id TEXT PRIMARY KEY, last_message_time INTEGER, json TEXT)",
                "CREATE TABLE messages (own_id INTEGER PRIMARY KEY AUTOINCREMENT, message_id INTEGER, client_id TEXT, foreign_user_id TEXT, unread INTEGER, json TEXT)",
                "CREATE TABLE users (id TEXT PRIMARY KEY, json TEXT)",
                "CREATE TABLE notifications (own_id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, json TEXT)",
                "CREATE TABLE relations (foreign_user_id TEXT, state TEXT, timestamp INTEGER, synced INTEGER, json TEXT, PRIMARY KEY (foreign_user_id, state))",
                "CREATE TABLE purchase_packs (sku TEXT PRIMARY KEY, json TEXT)",
                "CREATE TABLE shop_items (own_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, json TEXT)")
        /**
         * Must name every table created in SCHEMA, because clearAllTables empties only the tables
         * listed here.
         */
        private val TABLES = arrayOf("chats", "messages", "users", "notifications", "relations", "purchase_packs", "shop_items")

        @Volatile
        private var instance: AppDatabase? = null

        @JvmStatic
        fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: AppDatabase(context.applicationContext).also { instance = it }
        }

        @JvmStatic
        fun getInstance(context: Context) = get(context)
    }
}
