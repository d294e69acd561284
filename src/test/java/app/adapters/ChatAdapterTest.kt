/*
 * Drives the chat adapter through its add methods and its bound rows. A message that comes back
 * with a known client ID replaces the one shown. Clicking a row asks for a resend only when it is
 * the user's own unsent message. The listener collects resend requests in resent, which the second
 * test reads.
 */
package app.adapters

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.alvira.datingapp.R
import com.alvira.datingapp.storage.model.ChatMessage
import com.alvira.datingapp.storage.model.User
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatAdapterTest {
    private val me = User().apply { id = "me" }
    private val anna = User().apply { id = "anna" }
    private val resent = ArrayList<ChatMessage>()
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val adapter = ChatAdapter(activity, me, false, false, anna, true,
        object : ChatAdapter.MessageActionListener {
            override fun onMessageAction(message: ChatMessage) {}
            override fun onResendRequested(message: ChatMessage) { resent.add(message) }
        })

    private fun message(id: Long, clientId: String, text: String) = ChatMessage().apply {
        this.id = id; this.clientId = clientId; senderId = "me"; foreignUserId = "anna"; message = text
    }

    private fun row(position: Int): View {
        // Each call makes and binds a fresh holder, so the row reflects the adapter's current item
        // at that position.
        val holder = adapter.createViewHolder(FrameLayout(activity), 0)
        adapter.bindViewHolder(holder, position)
        return holder.itemView
    }

    @Test
    fun aMessageAlreadyShownIsUpdatedByItsClientIdNotAddedTwice() {
        adapter.addMessage(message(0, "c1", "hi"))
        // Same clientId "c1" now with server id 7. The count stays 1 and getLastId reads 7, so the
        // second copy updated the first.
        adapter.addMessage(message(7, "c1", "hi"))
        assertEquals(1, adapter.itemCount)
        assertEquals(7L, adapter.getLastId())
    }

    @Test
    fun onlyAnOwnMessageThatDidNotGoOutAsksForAResend() {
        // A page comes newest first, the unsent one on top
        adapter.addMessages(listOf(message(0, "c1", "failed"), message(8, "c2", "sent")))
        // Row 0 is the sent message, and its click requests no resend. Row 1 is the message with
        // id 0, whose state text marks it as not sent.
        row(0).performClick()
        assertEquals(listOf<ChatMessage>(), resent)
        val failed = row(1)
        assertEquals(failed.context.getString(R.string.message_not_sent), failed.findViewById<TextView>(R.id.messageState).text.toString())
        failed.performClick()
        assertEquals(listOf("failed"), resent.map { it.message })
    }
}
