package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialogs.DateFormatType
import app.dialogs.DateFormatter
import com.alvira.datingapp.R
import com.alvira.datingapp.storage.model.Chat
import com.alvira.datingapp.widgets.NetworkImage

/**
 * The chats of ChatListFragment, newest last message first: the chat user, the last message, its
 * time (the date before today) and the unread count, with a booster mark for boosted users while
 * boosting is on. The active chats handed to addItems show above them in a header row (a strip of
 * ActiveChatsAdapter).
 */
class ChatListAdapter(
    private val context: Context,
    private val boosterActive: Boolean,
    private val listener: ChatClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface ChatClickListener {
        fun onProfileClicked(chat: Chat)
        fun onChatClicked(chat: Chat)
    }

    private val inflater = LayoutInflater.from(context)
    val items = ArrayList<Chat>()
    private val activeChats = ArrayList<Chat>()
    private val header = ActiveChatsAdapter(context, object : ChatAdapter.OnChatClickListener {
        override fun onChatClick(chat: Chat) = listener.onChatClicked(chat)
    })

    /** The paging cursor: the last message time of the oldest chat shown (0 for none). */
    val lastChatId: Long
        get() = items.lastOrNull()?.lastMessageTime ?: 0L

    fun hasHeader() = activeChats.isNotEmpty()

    /** The rows shown, replaced (the active-chats-only list). */
    fun setItems(chats: List<Chat>) {
        items.clear()
        items.addAll(chats)
        notifyDataSetChanged()
    }

    /** The active chats of the header, replaced. */
    fun addItems(chats: List<Chat>) {
        activeChats.clear()
        activeChats.addAll(chats)
        header.setChats(activeChats)
        notifyDataSetChanged()
    }

    /** A page of older chats goes below the shown ones; a chat already shown is updated. */
    fun appendItems(page: List<*>) {
        for (chat in page.filterIsInstance<Chat>()) {
            val index = indexOf(chat)
            if (index >= 0) items[index] = chat else items.add(chat)
        }
        notifyDataSetChanged()
    }

    /** A new chat goes to its place by last message time. */
    fun insertChat(chat: Chat) = updateChat(chat)

    /** The chat's row shows its new state and moves to its place by last message time. */
    fun updateChat(chat: Chat) {
        val index = indexOf(chat)
        if (index >= 0) items.removeAt(index)
        val place = items.indexOfFirst { it.lastMessageTime < chat.lastMessageTime }
        items.add(if (place < 0) items.size else place, chat)
        notifyDataSetChanged()
    }

    /** The chat turned active or inactive: its row is updated and an inactive one leaves the header. */
    fun setChatActive(chat: Chat) {
        val index = indexOf(chat)
        if (index >= 0) items[index] = chat
        if (!chat.isActive) activeChats.removeAll { it.foreignUserId == chat.foreignUserId }
        header.setChats(activeChats)
        notifyDataSetChanged()
    }

    fun removeChat(chat: Chat) {
        items.removeAll { it.foreignUserId == chat.foreignUserId }
        activeChats.removeAll { it.foreignUserId == chat.foreignUserId }
        header.setChats(activeChats)
        notifyDataSetChanged()
    }

    private fun indexOf(chat: Chat) = items.indexOfFirst { it.foreignUserId == chat.foreignUserId }

    override fun getItemCount() = items.size + if (hasHeader()) 1 else 0

    override fun getItemViewType(position: Int) = if (position == 0 && hasHeader()) HEADER else CHAT

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == HEADER) {
            val strip = RecyclerView(context)
            strip.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            strip.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            strip.adapter = header
            return object : RecyclerView.ViewHolder(strip) {}
        }
        return ChatViewHolder(inflater.inflate(R.layout.item_chat_list, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ChatViewHolder) holder.bind(items[if (hasHeader()) position - 1 else position])
    }

    inner class ChatViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val imageView: NetworkImage = view.findViewById(R.id.chatListImage)
        private val nameView: TextView = view.findViewById(R.id.chatListName)
        private val messageView: TextView = view.findViewById(R.id.chatListMessage)
        private val timeView: TextView = view.findViewById(R.id.chatListTime)
        private val unreadView: TextView = view.findViewById(R.id.chatListUnread)
        private val boosterView: View = view.findViewById(R.id.chatListBooster)

        fun bind(chat: Chat) {
            imageView.bindUser(chat.user)
            imageView.setOnClickListener { listener.onProfileClicked(chat) }
            itemView.setOnClickListener { listener.onChatClicked(chat) }
            nameView.text = chat.user.username
            messageView.text = chat.lastMessageText.orEmpty()
            val today = DateFormatter.isToday(chat.lastMessageTime)
            timeView.text = DateFormatter.format(context, chat.lastMessageTime, if (today) DateFormatType.FRONTEND_TIME else DateFormatType.FRONTEND_DATE_SHORT)
            unreadView.text = chat.countNew.toString()
            unreadView.visibility = if (chat.countNew > 0) View.VISIBLE else View.GONE
            boosterView.visibility = if (boosterActive && chat.user.booster) View.VISIBLE else View.GONE
        }
    }

    private companion object {
        const val HEADER = 0
        const val CHAT = 1
    }
}
