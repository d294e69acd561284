/*
 * Shows a list of chats, each row with the chat user's avatar, username and an online marker. Rows
 * call back to a chat click listener with their chat. The caller supplies data through setChats,
 * which replaces the whole list and redraws every row. Each view holder keeps the chat it was last
 * bound to, so a click always reports the row's current chat.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alvira.datingapp.storage.model.Chat
import com.alvira.datingapp.widgets.NetworkImage
import app.resids.LayoutIds
import app.resids.ViewIds

class ActiveChatsAdapter(private val context: Context, val listener: ChatAdapter.OnChatClickListener) :
    RecyclerView.Adapter<ActiveChatsAdapter.ChatViewHolder>() {

    private val inflater = LayoutInflater.from(context)
    /**
     * Holds a private copy of the chats, so later changes to the caller's list do not show until
     * setChats is called again.
     */
    private val chats = ArrayList<Chat>()

    fun setChats(chats: ArrayList<Chat>) {
        this.chats.clear()
        this.chats.addAll(chats)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatViewHolder {
        val view = inflater.inflate(LayoutIds.itemChat, parent, false)
        return ChatViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChatViewHolder, position: Int) {
        holder.bind(chats[position])
    }

    override fun getItemCount(): Int {
        return chats.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Inner class, so the click handler can reach the adapter's listener.
     */
    inner class ChatViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val avatarView: NetworkImage = itemView.findViewById(ViewIds.chatUserImage)
        private val nameView: TextView = itemView.findViewById(ViewIds.chatUsername)
        private val onlineView: ImageView = itemView.findViewById(ViewIds.chatOnline)
        private var chat: Chat? = null

        init {
            itemView.setOnClickListener { openChat(this, this@ActiveChatsAdapter, it) }
        }

        /**
         * The holder and view parameters are unused; the chat comes from this holder's own field.
         */
        private fun openChat(
            holder: ChatViewHolder,
            adapter: ActiveChatsAdapter,
            view: View?
        ) {
            // A click that arrives before any bind has stored a chat does nothing.
            if (chat != null) {
                adapter.listener.onChatClick(chat!!)
            }
        }

        fun bind(chat: Chat) {
            this.chat = chat
            val user = chat.user
            // Throws if the chat has no user, before any view of the row is set.
            nameView.text = user!!.username
            avatarView.bindUser(user)
            // GONE rather than INVISIBLE, so an offline user's row takes no space for the marker.
            onlineView.visibility = if (user.isOnline) View.VISIBLE else View.GONE
        }
    }
}
