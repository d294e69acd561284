package app.repo

import android.content.Context
import app.interaction.InteractionType
import com.alvira.datingapp.network.request.ClearCounterReq

/** Brings the local chats, messages and relations up to date with the backend (App.syncManager). */
class SyncManager {

    /** The chat with [foreignUserId] is on screen: its new messages count as read, then all is synced. */
    fun sync(context: Context, foreignUserId: String) {
        if (ChatRepository(context).takeNewCount(foreignUserId) > 0)
            ClearCounterReq(context, InteractionType.CHAT, foreignUserId).call()
        runSync(context)
    }

    fun runSync(context: Context) {
        UpdateRepository(context).updateData()
    }
}
