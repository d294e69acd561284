/*
 * Shows the user's chats in one of two modes chosen by a fragment argument: active-only, where the
 * whole list is replaced by the repository's latest chats, and paged, where pages of 20 are
 * appended as the list scrolls and latest chats may be merged in. Repository callbacks feed
 * handleChats and handlePage, which fill the adapter and switch the info text, progress bar and
 * list visibility. EventBus events, received between onStart and onStop, insert, update, remove or
 * reactivate rows and can start a sync while resumed. Rows swipe to delete behind a confirmation,
 * and a floating button starts a random-match search.
 */
package com.alvira.datingapp.views

import app.adapters.ChatListAdapter
import app.analytics.Analytics
import analytics.AnalyticsEvent
import analytics.AnalyticsParam
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.App
import app.events.ChatDeleted
import com.alvira.datingapp.network.response.model.PagingResponse
import com.alvira.datingapp.storage.model.Chat
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.widgets.CustomRecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import events.ChatActiveChanged
import events.ChatInserted
import events.ChatSyncRequested
import events.ChatUpdated
import app.dialogs.AnimationHelper
import app.dialogs.DialogUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.repo.ChatRepository
import app.repo.ResultCallback
import app.resids.AnimResources
import app.resids.LayoutIds
import res.StringIds
import app.resids.ViewIds

class ChatListFragment : ViewSettingsFragment() {

    /**
     * Read from the arguments in onCreateView, so it is set before onViewCreated picks the loading
     * mode.
     */
    private var activeOnly: Boolean = false

    //UI elements
    private val randomChatButton by lazy { requireView().findViewById<FloatingActionButton>(ViewIds.randomChatButton) }
    /**
     * Resolved through requireView on first use, so these are only read once onCreateView has
     * returned a view.
     */
    private val infoText by lazy { requireView().findViewById<AppCompatTextView>(ViewIds.infoText) }
    private val recyclerView by lazy { requireView().findViewById<CustomRecyclerView>(ViewIds.recyclerView) }
    private val progressBar by lazy { requireView().findViewById<ProgressBar>(ViewIds.progressBar) }
    /**
     * Stays null until onViewCreated builds it; every callback checks it and does nothing while it
     * is null.
     */
    private var adapter: ChatListAdapter? = null

    /**
     * Created in onViewCreated; loadChats, loadPage, loadChat and the swipe handler use it
     * afterwards.
     */
    private lateinit var dataManager: ChatRepository
    /**
     * True only between onResume and onPause; startBackgroundWork checks it.
     */
    private var isResumed = false
    /**
     * Set by the first handleChats, after which loadChats fetches again only when forced.
     */
    private var hasLoaded = false
    /**
     * Kept current by the scroll listener so scrollToTop moves the list only when its first row
     * was already visible, leaving a scrolled-down list where it is.
     */
    private var isAtTop = true
    /**
     * Foreign user id of the chat last opened from the list; each onResume reloads that chat's
     * row.
     */
    private var selectedUserId: String? = null
    /**
     * Blocks a second match dialog while one is open; every listener outcome clears it.
     */
    private var chatOpening = false

    /**
     * Fetches latest chats only if the settings put active chats in the list or the fragment is
     * active-only, and then only before the first load or when forced. onResume passes true and
     * always refetches; handlePage passes false and is a no-op after the first load.
     */
    private fun loadChats(force: Boolean) {
        // No context means the fragment is detached, so nothing is fetched.
        if (context == null) {
            return
        }

        if (viewSettings.chatListWithActiveChats() || activeOnly) {
            if (!hasLoaded || force) {
                dataManager.fetchLatestChat(object : ResultCallback<List<Chat>>() {
                    // In active-only mode the list is emptied and the info text shown while the
                    // fetch runs; in paged mode existing rows stay.
                    override fun onStart() {
                        adapter?.let {
                            if (activeOnly) {
                                it.setItems(emptyList())
                                infoText.visibility = View.VISIBLE
                                recyclerView.loading = false
                                progressBar.visibility = View.GONE
                                recyclerView.visibility = View.GONE
                            }
                        }
                    }

                    override fun onReceive(data: List<Chat>) {
                        handleChats(data)
                    }
                })
            }
        }
    }

    /**
     * Active-only replaces all rows with the result; paged mode hands them to addItems to combine
     * with the loaded pages.
     */
    private fun handleChats(data: List<Chat>) {
        val adapter = this.adapter ?: return

        if (activeOnly) {
            adapter.setItems(data)
            infoText.visibility = if (!data.isNullOrEmpty()) View.GONE else View.VISIBLE
            recyclerView.loading = false
            progressBar.visibility = View.INVISIBLE
            recyclerView.visibility = View.VISIBLE
        } else {
            adapter.addItems(data)
        }

        hasLoaded = true
        scrollToTop()
    }

    /**
     * Asks for the next 20 chats after the adapter's lastChatId, so each call continues from the
     * last loaded row.
     */
    private fun loadPage() {
        adapter?.let {
            dataManager.fetchChatPage(it.lastChatId, 20, object : ResultCallback<PagingResponse>() {
                override fun onStart() {
                    recyclerView.loading = false
                    progressBar.visibility = View.INVISIBLE
                    recyclerView.visibility = View.VISIBLE
                }

                override fun onReceive(data: PagingResponse) {
                    handlePage(data)
                }
            })
        }
    }

    /**
     * Appends the page, then lets loadChats merge latest chats if enabled, and stores allLoaded so
     * the list stops asking for more pages once the server reports the end.
     */
    private fun handlePage(data: PagingResponse) {
        val adapter = this.adapter ?: return

        adapter.appendItems(data.items)

        if (viewSettings.chatListWithActiveChats()) {
            loadChats(false)
        }

        recyclerView.allLoaded = data.allLoaded
        recyclerView.loading = false
        progressBar.visibility = View.INVISIBLE
        recyclerView.visibility = View.VISIBLE
    }

    private fun onRandomChatClicked() {
        openRandomChat()
    }

    private fun scrollToTop() {
        if (isAtTop) {
            recyclerView.scrollToPosition(0)
        }
    }

    /**
     * Returns when the button already has the target visibility so repeated scroll events do not
     * restart the fade.
     */
    private fun animateRandomChatButton(show: Boolean) {
        val targetVisibility = if (show) View.VISIBLE else View.GONE
        if (targetVisibility == randomChatButton.visibility) {
            return
        }

        if (show) {
            AnimationHelper.fadeIn(requireContext(), randomChatButton, AnimResources.fadeIn)
        } else {
            AnimationHelper.fadeOut(requireContext(), randomChatButton, AnimResources.fadeOut)
        }
    }

    /**
     * Sync runs only in paged mode and only while resumed; onResume and ChatSyncRequested both
     * call this.
     */
    private fun startBackgroundWork() {
        if (activeOnly || !isResumed) {
            return
        }

        // The context is taken here: on the thread the fragment may have left its activity.
        val context = requireContext()
        Thread {
            runBackgroundWork(context)
        }.start()
    }

    private fun runBackgroundWork(context: Context) {
        App.getComponent(context).syncManager.runSync(context)
    }

    private fun openRandomChat() {
        if (chatOpening) {
            return
        }

        chatOpening = true
        DialogUtils.showMatchSearchDialog(requireContext(), object : DialogUtils.DialogFactory.MatchDialogListener {
            override fun cancel() {
                chatOpening = false
            }

            override fun onMatchTimeout() {
                chatOpening = false
                DialogUtils.showNotifyDialog(requireContext())
            }

            override fun onMatchAccepted(user: User) {
                chatOpening = false
                ChatActivity.start(requireContext(), user, true)
            }
        })
    }

    /**
     * Looks up one chat by id and refreshes its row from the first result; callers pass a foreign
     * user id.
     */
    private fun loadChat(id: String) {
        dataManager.findChat(id, object : ResultCallback<Chat>() {
            override fun onFirstResult(data: Chat) {
                handleChat(data)
            }
        })
    }

    private fun handleChat(data: Chat) {
        adapter?.updateChat(data)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(LayoutIds.chatListFragment, container, false)
        activeOnly = isActiveOnly(arguments)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without an activity nothing below is set up and the adapter stays null.
        val activity = activity ?: return

        dataManager = ChatRepository(activity)

        recyclerView.layoutManager = LinearLayoutManager(activity)
        // The booster flag from the view settings is passed to the adapter at creation.
        adapter = ChatListAdapter(activity, viewSettings.boosterActive(), object : ChatListAdapter.ChatClickListener {
            override fun onProfileClicked(chat: Chat) {
                try {
                    val activity = this@ChatListFragment.activity ?: return
                    BaseProfileActivity.startProfile(activity, viewSettings, chat.user!!)
                } catch (e: Exception) {
                    Log.e("ChatListFragment", "Error for click char profile: $e")
                }
            }

            override fun onChatClicked(chat: Chat) {
                try {
                    val activity = this@ChatListFragment.activity ?: return
                    // Remembered so onResume reloads this chat's row when the user returns.
                    selectedUserId = chat.foreignUserId
                    // Request code 6 must match the check in onActivityResult. Started through the
                    // fragment, so the result comes back to it.
                    startActivityForResult(ChatActivity.createIntent(activity, chat.user!!), 6)
                } catch (e: Exception) {
                    Log.e("ChatListFragment", "Error for click chat: $e")
                }
            }
        })

        recyclerView.setAdapter(adapter)
        // The info text ("No chats yet") shows while the list is empty, in both modes.
        adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                // onChanged runs on full data-set notifications; item-range notifications go to
                // other observer methods.
                infoText.visibility = if (adapter!!.itemCount > 0) View.GONE else View.VISIBLE
            }
        })

        // Paged mode loads the first page now and further pages whenever the list asks for the
        // next one.
        if (!activeOnly) {
            loadPage()

            recyclerView.setOnLoadNextListener(object : CustomRecyclerView.OnLoadNextListener {
                override fun onLoadNext() {
                    loadPage()
                }
            })
        } else {
            loadChats(false)
        }

        // The button shows when scrolling up and hides when scrolling down, only if random chat is
        // enabled.
        if (viewSettings.randomChat()) {
            recyclerView.setOnScrollDirectionChangedListener(object : CustomRecyclerView.OnScrollDirectionChangedListener {
                override fun onScrollDirectionChanged(scrollDirection: CustomRecyclerView.ScrollDirection) {
                    animateRandomChatButton(scrollDirection == CustomRecyclerView.ScrollDirection.UP)
                }
            })

            randomChatButton.visibility = View.VISIBLE

            randomChatButton.setOnClickListener {
                onRandomChatClicked()
            }
        } else {
            randomChatButton.visibility = View.GONE
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The cast holds because a LinearLayoutManager is set above.
                val manager = recyclerView.layoutManager as LinearLayoutManager
                isAtTop = manager.findFirstVisibleItemPosition() == 0
            }
        })

        val title = getString(StringIds.chatListTitle)
        val hint = getString(StringIds.chatListHint)
        val footer = getString(StringIds.chatListFooter)
        // Every occurrence of the hint inside the title is swapped for the footer; if the hint is
        // absent, the title shows unchanged.
        infoText.text = title.replace(hint, footer)

        // Swipe left or right on a chat to delete it
        val chatSwipeTouchHelper = object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                // A header at position 0 gets no swipe directions, so it cannot be deleted.
                return if (viewHolder.bindingAdapterPosition == 0 && (adapter?.hasHeader() == true)) {
                    ItemTouchHelper.ACTION_STATE_IDLE
                } else {
                    super.getSwipeDirs(recyclerView, viewHolder)
                }
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                try {
                    val activity = this@ChatListFragment.activity ?: return
                    if (activity.isFinishing) {
                        return
                    }

                    // Converts the adapter position to an items index by skipping the header: with
                    // a header, position 3 maps to items[2].
                    var index = viewHolder.bindingAdapterPosition
                    if (index > 0 && adapter != null && adapter!!.hasHeader()) {
                        index--
                    }

                    val allChats = adapter?.items ?: return
                    if (allChats.size <= index) {
                        return
                    }

                    val chat = allChats[index]
                    val foreignUserId = chat.foreignUserId

                    // Confirm deletes by foreign user id, forces a refetch of latest chats and
                    // logs the deletion; cancel rebinds the swiped row so it returns to place.
                    DialogUtils.showDeleteConfirm(activity, DialogInterface.OnClickListener { dialog: DialogInterface, which: Int ->
                        dataManager.deleteChat(foreignUserId)
                        loadChats(true)

                        Analytics.logEvent(this@ChatListFragment.activity, AnalyticsEvent.DELETE_CHAT, AnalyticsParam("foreignUserId", foreignUserId))
                    }, DialogInterface.OnClickListener { dialog: DialogInterface, which: Int ->
                        adapter?.notifyItemChanged(viewHolder.bindingAdapterPosition)
                    })
                } catch (ex: Exception) {
                    Log.e("ChatListFragment", "Error for deleting chat: $ex")
                }
            }
        }

        ItemTouchHelper(chatSwipeTouchHelper).attachToRecyclerView(recyclerView)
    }

    override fun onStart() {
        super.onStart()

        val eventBus = EventBus.getDefault()

        // EventBus throws when an already registered subscriber is registered again, so
        // registration is checked first.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this)
        }
    }

    override fun onStop() {
        super.onStop()
        // Subscribers receive no events while the fragment is stopped.
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ChatSyncRequested) {
        startBackgroundWork()
    }

    override fun onResume() {
        super.onResume()

        // Refreshes the row of the chat opened last, then forces a full refetch.
        if (!TextUtils.isEmpty(selectedUserId)) {
            loadChat(selectedUserId!!)
        }
        loadChats(true)

        // Must be set before startBackgroundWork, which returns early while this is false.
        isResumed = true
        startBackgroundWork()
    }

    override fun onPause() {
        super.onPause()
        isResumed = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results from the chat opened with request code 6 and RESULT_OK, carrying a userId
        // extra, reload that chat's row.
        if (requestCode == 6 && resultCode == Activity.RESULT_OK && adapter != null) {
            if (data != null && data.hasExtra("userId")) {
                val userId = data.getStringExtra("userId")!!
                loadChat(userId)
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(chatActiveArgs: ChatActiveChanged) {
        // The row gets its new active flag; a chat that became active also forces a refetch of
        // latest chats.
        adapter?.setChatActive(chatActiveArgs.chat)
        if (chatActiveArgs.chat.isActive) {
            loadChats(true)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(insertedArgs: ChatInserted) {
        // The row is inserted, latest chats are refetched for an active chat, and the list jumps
        // to the top only if it was already there.
        adapter?.let {
            it.insertChat(insertedArgs.chat)
            if (insertedArgs.chat.isActive) {
                loadChats(true)
            }
            scrollToTop()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(updatedArgs: ChatUpdated) {
        // Same steps as an insert, but the existing row is updated in place.
        adapter?.let {
            it.updateChat(updatedArgs.chat)
            if (updatedArgs.chat.isActive) {
                loadChats(true)
            }
            scrollToTop()
        }
    }

    // ChatRepository.deleteChat posts ChatDeleted once the chat is gone: its row goes too.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(deletedArgs: ChatDeleted) {
        adapter?.removeChat(deletedArgs.chat)
    }

    companion object Factory {
        /**
         * Stores the mode under the "activeOnly" key; isActiveOnly reads it back, giving false for
         * a missing bundle or key.
         */
        fun newInstance(activeOnly: Boolean): ChatListFragment {
            val fragment = ChatListFragment()

            val args = Bundle()
            args.putBoolean("activeOnly", activeOnly)
            fragment.arguments = args

            return fragment
        }

        fun isActiveOnly(args: Bundle?): Boolean {
            return args?.getBoolean("activeOnly", false) ?: false
        }
    }
}
