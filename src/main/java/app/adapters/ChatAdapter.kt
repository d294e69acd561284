package app.adapters

import android.content.Context
import android.text.format.DateFormat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alvira.datingapp.R
import com.alvira.datingapp.storage.model.Chat
import com.alvira.datingapp.storage.model.ChatMessage
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.widgets.NetworkImage
import java.util.Date

/**
 * The messages of one chat, oldest first: own messages on the right with their state, the chat
 * user's on the left (with the avatar when showProfileImage). A message is matched by its server
 * id, or by its client id while it has none.
 */
class ChatAdapter(
    private val context: Context,
    private val myUser: User,
    icebreaker: Boolean,
    random: Boolean,
    private val chatUser: User,
    private val showProfileImage: Boolean,
    private val listener: MessageActionListener
) : RecyclerView.Adapter<ChatAdapter.MessageViewHolder>() {

    interface MessageActionListener {
        /** A message of the chat user is shown. */
        fun onMessageAction(message: ChatMessage)

        /** An own message that did not go out (no server id) was tapped. */
        fun onResendRequested(message: ChatMessage)
    }

    interface OnChatClickListener {
        fun onChatClick(chat: Chat)
    }

    private val inflater = LayoutInflater.from(context)
    private val messages = ArrayList<ChatMessage>()
    private val seenIds = HashSet<Long>()

    fun getMessages(): List<ChatMessage> = messages

    /** The lowest server id shown (0 for none): the next page holds the messages below it. */
    fun getLastId(): Long = messages.filter { it.id > 0 }.minOfOrNull { it.id } ?: 0L

    /** A page of older messages, newest first as stored, goes above the shown ones. */
    fun addMessages(page: List<*>) {
        val older = page.filterIsInstance<ChatMessage>().filter { indexOf(it) < 0 }.reversed()
        messages.addAll(0, older)
        notifyItemRangeInserted(0, older.size)
    }

    /** A new message goes to the bottom; one already shown is updated instead. */
    fun addMessage(message: ChatMessage) {
        if (indexOf(message) >= 0) {
            updateMessage(message)
        } else {
            messages.add(message)
            notifyItemInserted(messages.size - 1)
        }
    }

    fun updateMessage(message: ChatMessage) {
        val index = indexOf(message)
        if (index >= 0) {
            messages[index] = message
            notifyItemChanged(index)
        }
    }

    /** The chat user has read this own message. */
    fun markSeen(message: ChatMessage) {
        seenIds.add(message.id)
        val index = indexOf(message)
        if (index >= 0) notifyItemChanged(index)
    }

    private fun indexOf(message: ChatMessage): Int = messages.indexOfFirst {
        (message.id > 0 && it.id == message.id) || (!message.clientId.isNullOrEmpty() && it.clientId == message.clientId)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        return MessageViewHolder(inflater.inflate(R.layout.item_message, parent, false))
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        holder.bind(messages[position])
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    inner class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val avatarView: NetworkImage = itemView.findViewById(R.id.messageAvatar)
        private val textView: TextView = itemView.findViewById(R.id.messageText)
        private val imageView: NetworkImage = itemView.findViewById(R.id.messageImage)
        private val timeView: TextView = itemView.findViewById(R.id.messageTime)
        private val stateView: TextView = itemView.findViewById(R.id.messageState)

        fun bind(message: ChatMessage) {
            val mine = message.senderId == myUser.id
            (itemView as LinearLayout).gravity = if (mine) Gravity.END else Gravity.START
            avatarView.visibility = if (!mine && showProfileImage) View.VISIBLE else View.GONE
            if (!mine && showProfileImage) avatarView.bindUser(chatUser)
            textView.text = message.message
            textView.visibility = if (message.message.isNullOrEmpty()) View.GONE else View.VISIBLE
            imageView.setImageUrlOrHide(message.image.orEmpty())
            timeView.text = DateFormat.getTimeFormat(context).format(Date(message.timestamp))
            stateView.visibility = if (mine) View.VISIBLE else View.GONE
            stateView.setText(
                when {
                    message.id == 0L -> R.string.message_not_sent
                    seenIds.contains(message.id) -> R.string.message_seen
                    else -> R.string.message_sent
                }
            )
            itemView.setOnClickListener { if (mine && message.id == 0L) listener.onResendRequested(message) }
            if (!mine) listener.onMessageAction(message)
        }
    }
}
