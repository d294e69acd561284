/*
 * Checks the app's DAOs on its real database under Robolectric, emptying it before each test. The
 * chat DAO is tested for upsert, newest-first paging and the handling of a null last message.
 * Relation queries are tested by state, along with the unsynced set and how it is marked. Message
 * paging is tested with a local message matched to the server's copy by client id. Each test
 * inserts its rows in a known order and reads them back through the query under test.
 */
package com.alvira.datingapp.storage.db

import com.alvira.datingapp.storage.model.Chat
import com.alvira.datingapp.storage.model.ChatMessage
import com.alvira.datingapp.storage.model.RelationItem
import com.alvira.datingapp.storage.model.enums.DbResultState
import com.alvira.datingapp.storage.model.enums.RelationState
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private lateinit var db: AppDatabase

    @Before
    fun open() {
        // The database persists between tests in this JVM, so clearing all tables keeps each test
        // working only on its own rows.
        db = AppDatabase.get(RuntimeEnvironment.getApplication())
        db.clearAllTables()
    }

    /**
     * Builds an unsaved Chat keyed by foreign user id; the text may be null, to exercise the
     * keep-or-clear rule.
     */
    private fun chat(userId: String, time: Long, text: String?) = Chat().apply {
        foreignUserId = userId
        lastMessageTime = time
        lastMessageText = text
    }

    @Test
    fun chatsUpsertAsOneRowAndPageByTime() {
        val chats = db.chatDao()
        // A second upsert for "a" updates the same row, so get(10) returns one chat carrying the
        // later text.
        assertEquals(DbResultState.INSERTED, chats.upsert(chat("a", 100, "hi"), false))
        assertEquals(DbResultState.UPDATED, chats.upsert(chat("a", 300, "again"), false))
        assertEquals(listOf("again"), chats.get(10).map { it.lastMessageText })

        chats.upsert(chat("b", 200, "b"), false)
        chats.upsert(chat("c", 50, "c"), false)
        // Pages are ordered by lastMessageTime, newest first: a at 300, b at 200 and c at 50, so
        // get(2) gives a then b.
        assertEquals(listOf("a", "b"), chats.get(2).map { it.foreignUserId })
        // The time bound is exclusive: before 300 leaves b and c, and before 200 leaves only c.
        assertEquals(listOf("b", "c"), chats.getBefore(300, 5).map { it.foreignUserId })
        assertEquals(listOf("c"), chats.getBefore(200, 5).map { it.foreignUserId })
    }

    @Test
    fun chatWithoutLastMessageKeepsStoredOneUnlessAllowed() {
        val chats = db.chatDao()
        chats.upsert(chat("a", 100, "hi"), false)
        // With the flag false, a null text keeps the stored "hi"; the next upsert, with the flag
        // true, writes the null through.
        chats.upsert(chat("a", 200, null), false)
        assertEquals("hi", chats.find("a")!!.lastMessageText)
        chats.upsert(chat("a", 300, null), true)
        assertEquals(null, chats.find("a")!!.lastMessageText)
    }

    @Test
    fun relationsComeBackByStateAndOnlySentOnesSync() {
        val relations = db.relationDao
        // Four rows: LIKE rows for u1 and u3, a GET_LIKE row for u2, and a GET_VISIT row, also for
        // u1, at the latest time.
        for ((id, state, time) in listOf(Triple("u1", RelationState.LIKE, 10L), Triple("u2", RelationState.GET_LIKE, 20L),
                Triple("u3", RelationState.LIKE, 30L), Triple("u1", RelationState.GET_VISIT, 40L))) {
            relations.insert(RelationItem().apply { foreignUserId = id; this.state = state; timestamp = time })
        }
        // byState returns rows newest first and skips other states: u3 at 30, then u1 at 10.
        assertEquals(listOf("u3", "u1"), relations.byState(RelationState.LIKE, 10).map { it.foreignUserId })
        assertEquals(listOf("u1"), relations.byStateBefore(RelationState.LIKE, 10, 30).map { it.foreignUserId })

        // Only the two LIKE rows count as unsynced here, u1 before u3; the GET_LIKE and GET_VISIT
        // rows are not returned.
        assertEquals(listOf("u1", "u3"), db.relationDao().getUnsynced().map { it.foreignUserId })
        db.relationDao().markSynced(db.relationDao().getUnsynced())
        assertEquals(0, db.relationDao().getUnsynced().size)
        // Deleting by foreign user id removes both u1 rows, so GET_VISIT comes back empty while
        // u2's GET_LIKE row stays.
        db.relationDao().deleteByForeignUserId("u1")
        assertEquals(listOf("u2"), relations.byState(RelationState.GET_LIKE, 10).map { it.foreignUserId })
        assertEquals(0, relations.byState(RelationState.GET_VISIT, 10).size)
    }

    @Test
    fun messagesMatchByClientIdAndPageBeforeAServerId() {
        val messages = db.messageDao()
        // Three server messages with ids 1 to 3, all unread, for chat "a".
        for (id in 1L..3L) messages.insert(ChatMessage().apply { this.id = id; foreignUserId = "a"; unread = true })
        // A locally sent message has a client id but no server id, so its id stays 0.
        val sent = ChatMessage().apply { clientId = "c1"; foreignUserId = "a" }
        assertEquals(DbResultState.INSERTED, messages.insert(sent))
        // A bound of 0 pages from the newest message. The unsent id-0 message sorts first, then
        // the highest server id, so a limit of 2 gives 0 and 3.
        assertEquals(listOf(0L, 3L), messages.getBefore("a", 0, 2).map { it.id })

        // The server's copy of the sent message replaces the local one
        assertEquals(DbResultState.UPDATED, messages.insert(ChatMessage().apply { id = 4; clientId = "c1"; foreignUserId = "a" }))
        // The matched row now holds id 4, so four messages remain and none is duplicated; a bound
        // of 3 keeps only the ids below it.
        assertEquals(listOf(4L, 3L, 2L, 1L), messages.getBefore("a", 0, 10).map { it.id })
        assertEquals(listOf(2L, 1L), messages.getBefore("a", 3, 10).map { it.id })

        // markRead clears the unread flag on every message of chat "a".
        messages.markRead("a")
        assertEquals(0, messages.getBefore("a", 0, 10).count { it.unread })
    }
}
