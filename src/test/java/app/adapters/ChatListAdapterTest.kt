package app.adapters

import com.alvira.datingapp.storage.model.Chat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatListAdapterTest {
    private val adapter = ChatListAdapter(RuntimeEnvironment.getApplication(), false, object : ChatListAdapter.ChatClickListener {
        override fun onProfileClicked(chat: Chat) {}
        override fun onChatClicked(chat: Chat) {}
    })

    private fun chat(id: String, time: Long, active: Boolean = false) = Chat().apply {
        foreignUserId = id
        user.id = id
        lastMessageTime = time
        this.active = if (active) Long.MAX_VALUE else 0
    }

    private fun ids() = adapter.items.map { it.foreignUserId }

    @Test
    fun chatsStayNewestFirstAndPageFromTheOldest() {
        adapter.appendItems(listOf(chat("a", 300), chat("b", 200)))
        // A page that overlaps the shown chats adds only the new ones
        adapter.appendItems(listOf(chat("b", 200), chat("c", 100)))
        assertEquals(listOf("a", "b", "c"), ids())
        assertEquals(100L, adapter.lastChatId)
        // A new message moves its chat up; a new chat goes to its place by time
        adapter.updateChat(chat("c", 400))
        adapter.insertChat(chat("d", 250))
        assertEquals(listOf("c", "a", "d", "b"), ids())
        adapter.removeChat(chat("a", 0))
        assertEquals(listOf("c", "d", "b"), ids())
    }

    @Test
    fun activeChatsTakeOneHeaderRowAboveTheChats() {
        adapter.setItems(listOf(chat("a", 300, active = true), chat("b", 200)))
        assertFalse(adapter.hasHeader())
        assertEquals(2, adapter.itemCount)
        adapter.addItems(listOf(chat("a", 300, active = true)))
        assertTrue(adapter.hasHeader())
        assertEquals(3, adapter.itemCount)
        // A chat that is no longer active leaves the header, and with it the header row
        adapter.setChatActive(chat("a", 300))
        assertFalse(adapter.hasHeader())
        assertEquals(2, adapter.itemCount)
    }
}
