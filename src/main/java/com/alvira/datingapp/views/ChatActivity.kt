/*
 * Runs the chat screen with one other user. onCreate loads the signed-in user first. Only in that
 * callback does it read the other user from the "user" extra, bind the header and draft, and look
 * up the chat for its icebreaker flag. setupChat then builds the adapter and listeners and loads
 * the first page. Every outgoing message is tied to a selected ShopItem, and sendSelectedMessage
 * sends whichever item is selected. A reply flagged coinsToLow is parked in pendingMessage while
 * the purchase screen (request code 1) is open, and onActivityResult may resend it. EventBus
 * events change the list only for messages whose foreignUserId is this chat user.
 */
package com.alvira.datingapp.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.adapters.ChatAdapter
import app.adapters.ChatAdapter.MessageActionListener
import app.cards.GifPicker
import app.cards.GifSelectionListener
import app.dialogs.BillingSupport
import app.dialogs.DialogUtils
import app.dialogs.NavigationHelper
import app.repo.ChatRepository
import app.repo.MessageDbHelper
import app.repo.RelationRepository
import app.repo.ResultCallback
import app.repo.ShopRepository
import app.repo.UserRepository
import app.resids.Drawable2
import app.resids.LayoutIds
import app.resids.MenuIds
import app.resids.StringIds2
import app.resids.ViewIds

import com.alvira.datingapp.network.response.model.PagingResponse
import com.alvira.datingapp.network.response.model.SendMessageResponse
import com.alvira.datingapp.storage.model.Chat
import com.alvira.datingapp.storage.model.ChatMessage
import com.alvira.datingapp.storage.model.ShopItem
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.RelationState
import com.alvira.datingapp.storage.model.enums.ShopItemType
import com.alvira.datingapp.widgets.NetworkImage
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.google.gson.JsonParser

import events.MessageChangedEvent
import events.MessageInserted
import events.MessageSeenEvent

import app.core.App
import local.DraftStore

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Chat screen for the one user passed as JSON in the "user" extra. Picked GIFs and gifts come back
 * through GifSelectionListener.onShopItemSelected.
 */
class ChatActivity : BasicActivity(), GifSelectionListener {

    /**
     * Set true once the first page has been handled; until then the load-more button stays hidden.
     */
    private var initialLoaded = false
    /**
     * Parsed from the intent inside the loadCurrentUser callback, so it is null before that; most
     * methods return early while it is null.
     */
    protected var chatUser: User? = null
    protected var myUser: User? = null
    /**
     * Assigned only in setupChat, so loadMessages, sendMessage and the adapter callbacks must not
     * run before setupChat.
     */
    private lateinit var messageManager: MessageDbHelper
    /**
     * The item sendSelectedMessage sends; while it is null, pressing send does nothing.
     */
    private var selectedItem: ShopItem? = null
    /**
     * A message the server answered with coinsToLow, kept while the purchase screen is open so
     * onActivityResult can resend it.
     */
    private var pendingMessage: ChatMessage? = null
    private var loading = false
    private var allLoaded = false
    /**
     * Running sum of every dy seen by the scroll listener; the load-more button shows only while
     * it is at most 10.
     */
    private var scrollOffset = 0
    private lateinit var adapter: ChatAdapter

    /**
     * Shop items fetched per type. Only MESSAGE, KISS and other non-picker types are stored, and
     * only non-empty lists, so index 0 always exists.
     */
    private val shopItemCache = HashMap<ShopItemType, List<ShopItem>>()

    /**
     * Each view is looked up on first access, so none of these may be touched before
     * setContentView in onCreate.
     */
    private val clearItemButton: AppCompatImageView by lazy {
        findViewById<AppCompatImageView>(ViewIds.clearItemButton)
    }

    private val gifButton: AppCompatImageView by lazy {
        findViewById<AppCompatImageView>(ViewIds.gifButton)
    }

    private val giftButton: AppCompatImageView by lazy {
        findViewById<AppCompatImageView>(ViewIds.giftButton)
    }

    private val kissButton: AppCompatImageView by lazy {
        findViewById<AppCompatImageView>(ViewIds.kissButton)
    }

    private val loadMoreButton: MaterialButton by lazy {
        findViewById<MaterialButton>(ViewIds.loadMoreButton)
    }

    private val chatButton: AppCompatImageButton by lazy {
        findViewById<AppCompatImageButton>(ViewIds.chatButton)
    }

    private val sendButton: AppCompatImageButton by lazy {
        findViewById<AppCompatImageButton>(ViewIds.sendButton)
    }

    private val coinsLayout: LinearLayout by lazy {
        findViewById<LinearLayout>(ViewIds.coinsLayout)
    }

    private val coinsText: TextView by lazy {
        findViewById<TextView>(ViewIds.coinsText)
    }

    private val shopPanel: FrameLayout by lazy {
        findViewById<FrameLayout>(ViewIds.shopPanel)
    }

    private val gifPreview: AppCompatImageView by lazy {
        findViewById<AppCompatImageView>(ViewIds.gifPreview)
    }

    private val coinIcon: AppCompatImageView by lazy {
        findViewById<AppCompatImageView>(ViewIds.coinIcon)
    }

    private val userAvatar: NetworkImage by lazy {
        findViewById<NetworkImage>(ViewIds.userAvatar)
    }

    private val messageInput: EditText by lazy {
        findViewById<EditText>(ViewIds.messageInput)
    }

    private val messageList: RecyclerView by lazy {
        findViewById<RecyclerView>(ViewIds.messageList)
    }

    private val itemImage: NetworkImage by lazy {
        findViewById<NetworkImage>(ViewIds.itemImage)
    }

    private val usernameText: AppCompatTextView by lazy {
        findViewById<AppCompatTextView>(ViewIds.usernameText)
    }

    private val onlineIcon: AppCompatImageView by lazy {
        findViewById<AppCompatImageView>(ViewIds.onlineIcon)
    }

    private val onlineText: AppCompatTextView by lazy {
        findViewById<AppCompatTextView>(ViewIds.onlineText)
    }

    private val toolbar: Toolbar by lazy {
        findViewById<Toolbar>(ViewIds.toolbar)
    }

    private val headerLayout: ConstraintLayout by lazy {
        findViewById<ConstraintLayout>(ViewIds.headerLayout)
    }

    /**
     * Keeps the stored user and the coin label in step when the base activity reports a changed
     * user.
     */
    override fun onUserChanged(user: User) {
        this.myUser = user
        this.coinsText.text = user.coinsCount.toString()
    }

    /**
     * Returns true without acting when no chat user is loaded yet, so the click still counts as
     * handled.
     */
    private fun handleMenuItem(item: MenuItem): Boolean {
        val chatUser = this.chatUser ?: return true

        return when (item.itemId) {
            ViewIds.actionBlock -> {
                // No dialog is shown while the activity is finishing. The BLOCK relation is
                // created only from the dialog's confirm callback.
                if (!this.isFinishing) {
                    DialogUtils.showBlockDialog(this) { _, _ ->
                        val relationRepository = RelationRepository(this)
                        relationRepository.createRelation(RelationState.BLOCK, chatUser)
                    }
                }

                true
            }

            ViewIds.actionUser -> {
                NavigationHelper.openUser(this, chatUser)
                true
            }

            else -> false
        }
    }

    /**
     * The order matters: the toolbar must be set as action bar before its display flags are
     * changed, and all chat setup waits for the current user to load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(LayoutIds.activityChat)

        toolbar.setTitle(null)
        this.setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        supportActionBar?.setHomeButtonEnabled(true)

        supportActionBar?.setDisplayShowTitleEnabled(false)

        this.toolbar.setOnMenuItemClickListener(::handleMenuItem)
        // Exactly one of the two send buttons is visible, and both call sendSelectedMessage.
        this.chatButton.visibility = if (this.viewSettings.chatButtonIncluded()) View.VISIBLE else View.GONE
        this.sendButton.visibility = if (!this.viewSettings.chatButtonIncluded()) View.VISIBLE else View.GONE

        coinIcon.setImageResource(viewSettings.coinIcon)
        val userRepository = UserRepository(this)
        userRepository.loadCurrentUser(object : ResultCallback<User>() {
            override fun onReceive(data: User) {
                this.handleUser(data)
            }

            private fun handleUser(user: User) {
                myUser = user
                coinsText.text = user.coinsCount.toString()

                // Get user from intent
                val userJson = intent.extras?.getString("user")
                // Without a "user" extra, chatUser stays null, so header binding and sync are
                // skipped and findChat receives an empty id through orEmpty.
                if (userJson != null) {
                    chatUser = parseUser(userJson)
                    bindChatHeader()
                    startBackgroundSync()
                }

                // Missing extras or a missing "random" key both give false.
                val random = intent.extras?.getBoolean("random") ?: false

                val chatRepository = ChatRepository(this@ChatActivity)
                // Both hooks build the chat. onStart uses icebreaker false; onFirstResult uses the
                // found chat's flag. Each call creates a fresh MessageDbHelper and adapter.
                chatRepository.findChat(chatUser?.id.orEmpty(), object : ResultCallback<Chat>() {
                    override fun onStart() {
                        setupChat(false, random)
                    }

                    override fun onFirstResult(data: Chat) {
                        setupChat(data.icebreaker, random)
                    }
                })
            }
        })
    }

    /**
     * Needs myUser and chatUser set, because the adapter is built with both forced non-null.
     */
    private fun setupChat(icebreaker: Boolean, random: Boolean) {
        // Create message manager
        messageManager = MessageDbHelper(this)

        // Configure recycler view
        val linearLayoutManager = LinearLayoutManager(this)
        messageList.setLayoutManager(linearLayoutManager)
        messageList.setHasFixedSize(false)
        // With the animator removed, adding or updating messages redraws rows without item
        // animations.
        messageList.setItemAnimator(null)

        // Row actions go to the message helper; a resend request goes through sendMessage with its
        // billing check and coin handling.
        val adapterActionListener = object : MessageActionListener {
            override fun onMessageAction(message: ChatMessage) {
                messageManager.processMessage(message)
            }

            override fun onResendRequested(message: ChatMessage) {
                sendMessage(message)
            }
        }

        // Create adapter
        adapter = ChatAdapter(
            this,
            myUser!!,
            icebreaker,
            random,
            chatUser!!,
            viewSettings.chatShowProfileImage(),
            adapterActionListener
        )
        messageList.setAdapter(adapter)
        // Only dy is summed; the offset is never reset, so after scrolling far enough the
        // load-more button stays hidden.
        messageList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                scrollOffset += dy
                updateLoadMoreVisibility()
            }
        })

        // Setup button listeners
        loadMoreButton.setOnClickListener {
            loadMessages()
        }

        headerLayout.setOnClickListener {
            // Show profile
            val user = chatUser
            if (user != null) {
                BaseProfileActivity.startProfile(this, viewSettings, user)
            }
        }

        coinsLayout.setOnClickListener {
            // Request code 1 is the one onActivityResult treats as a finished purchase.
            ActivityCompat.startActivityForResult(this, PurchaseActivity.createIntent(this), 1, null)
        }

        sendButton.setOnClickListener { sendSelectedMessage() }
        chatButton.setOnClickListener { sendSelectedMessage() }
        kissButton.setOnClickListener { requestShopItem(ShopItemType.KISS) }
        giftButton.setOnClickListener { requestShopItem(ShopItemType.GIFT) }
        gifButton.setOnClickListener { requestShopItem(ShopItemType.GIF) }
        clearItemButton.setOnClickListener { selectShopItem(null) }

        if (!viewSettings.giftActive()) {
            giftButton.visibility = View.GONE
        }
        if (!viewSettings.gifActive() || TextUtils.isEmpty("YOUR_GIF_API_KEY")) {
            gifButton.visibility = View.GONE
        }

        messageInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            // Typing into an empty selection fetches or reuses the first MESSAGE item. Example:
            // typing "h" with nothing selected selects it; "hi" changes nothing more; deleting
            // back to "" clears a MESSAGE selection. A GIF or gift selection is left untouched by
            // text changes.
            override fun onTextChanged(s: CharSequence?, i: Int, i1: Int, i2: Int) {
                if (s != null) {
                    if (!s.isBlank() && selectedItem == null) {
                        requestShopItem(ShopItemType.MESSAGE)
                    } else if (s.isBlank() && selectedItem != null && selectedItem!!.type == ShopItemType.MESSAGE) {
                        selectShopItem(null)
                    }
                }
            }

            override fun afterTextChanged(editable: Editable?) {
            }
        })

        // Backspace on an empty field drops a kiss, gift or GIF selection. The listener returns
        // false, so the key still reaches the EditText.
        messageInput.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (messageInput.text.isEmpty()) {
                    if (selectedItem != null) {
                        if (selectedItem!!.type != ShopItemType.MESSAGE) {
                            selectShopItem(null)
                        }
                    }
                }
            }

            false
        }

        // Load first messages
        loadMessages()
    }

    /**
     * Asks for 20 messages older than the adapter's last id. onStart marks loading, which hides
     * the button until the page is handled.
     */
    private fun loadMessages() {
        val user = chatUser ?: return
        val lastId = adapter.getLastId()
        messageManager.loadPage(user.id, lastId, 20, object: ResultCallback<PagingResponse>() {
                override fun onStart() {
                    loading = true
                    updateLoadMoreVisibility()
                }

                override fun onReceive(data: PagingResponse) {
                    handlePage(data)
                }

                private fun handlePage(pagingResponse: PagingResponse) {
                    // Checked before adding, so only a load into an empty list jumps to the newest
                    // message. Example: 0 messages plus a page of 20 scrolls to position 19; a
                    // later page leaves the position alone.
                    val isEmpty = adapter.getMessages().size <= 0
                    adapter.addMessages(pagingResponse.getItems())

                    if (isEmpty) {
                        scrollToBottom()
                    }

                    // Once the response reports everything loaded, the button never shows again
                    // for this screen.
                    allLoaded = pagingResponse.getAllLoaded()
                    loading = false
                    initialLoaded = true

                    updateLoadMoreVisibility()
                }
            }
        )
    }

    /**
     * Resend path for an existing message, used by the adapter and after a purchase. Unlike a new
     * send, it updates the message's row in place and does not add a row. When billing is
     * unavailable, it only shows a dialog, and only if the activity is not finishing.
     */
    private fun sendMessage(sentMessage: ChatMessage) {
        if (BillingSupport.isAvailable(this)) {
            messageManager.resendMessage(sentMessage, object : ResultCallback<SendMessageResponse>() {
                override fun onFirstResult(data: SendMessageResponse) {
                    handleSent(data)
                }

                private fun handleSent(sendMessageResponse: SendMessageResponse) {
                    myUser = sendMessageResponse.getMyUser()
                    coinsText.text = myUser!!.coinsCount.toString()

                    adapter.updateMessage(sendMessageResponse.getSentMessage())
                    // Still short of coins, so the message is parked again and the purchase screen
                    // reopens.
                    if (sendMessageResponse.getSentMessage().coinsToLow) {
                        pendingMessage = sendMessageResponse.getSentMessage()
                        ActivityCompat.startActivityForResult(this@ChatActivity, PurchaseActivity.createIntent(this@ChatActivity), 1, null)
                    }
                }
            })
        } else {
            if (!this.isFinishing) {
                DialogUtils.showUnavailableDialog(this)
            }
        }
    }

    /**
     * GIF and GIFT open pickers whose choice comes back through onShopItemSelected. Other types
     * use the first cached item, or fetch and cache the list. An empty fetch selects nothing and
     * caches nothing, so the next request fetches again.
     */
    private fun requestShopItem(type: ShopItemType) {
        // GIF and GIFT open pickers whose choice arrives in onShopItemSelected. The other types come
        // from the cache or are fetched.
        if (type == ShopItemType.GIF) {
            GifPicker(this).pickGif(this)
        } else if (type == ShopItemType.GIFT) {
            DialogUtils.showGiftDialog(this, this)
        } else if (shopItemCache.containsKey(type)) {
            selectShopItem(shopItemCache[type]!![0])
        } else {
            val shopRepository = ShopRepository(this)
            shopRepository.getShopItems(type, object : ResultCallback<List<ShopItem>>() {
                override fun onReceive(data: List<ShopItem>) {
                    handleShopItems(data)
                }

                private fun handleShopItems(shopItems: List<ShopItem>) {
                    if (shopItems.isNotEmpty()) {
                        shopItemCache[type] = shopItems
                        selectShopItem(shopItemCache[type]!![0])
                    }
                }
            })
        }
    }

    private fun selectShopItem(shopItem: ShopItem?) {
        // Clearing is refused while the input holds text; the MESSAGE item is selected again
        // instead. Example: typing "hi", picking a GIF, then pressing clear brings back the
        // MESSAGE item with "hi" still in the hidden field.
        if (shopItem != null || messageInput.getText().toString().isBlank()) {
            // Hide shop panels
            shopPanel.setVisibility(View.GONE)

            // Update button visibility
            kissButton.setVisibility(if (shopItem == null && !(chatUser?.support == true)) View.VISIBLE else View.GONE)
            giftButton.setVisibility(if (viewSettings.giftActive() && !(chatUser?.support == true) && (shopItem == null || shopItem!!.type == ShopItemType.GIFT)) View.VISIBLE else View.GONE)
            gifButton.setVisibility(if (viewSettings.gifActive() && !(chatUser?.support == true) && (shopItem == null || shopItem!!.type == ShopItemType.GIF)) View.VISIBLE else View.GONE)
            // A kiss, gift or GIF hides the text field and shows its image with a clear button; a
            // MESSAGE item keeps the field.
            clearItemButton.setVisibility(if (shopItem != null && shopItem!!.type != ShopItemType.MESSAGE) View.VISIBLE else View.GONE)
            messageInput.setVisibility(if (shopItem != null && shopItem!!.type != ShopItemType.MESSAGE) View.GONE else View.VISIBLE)
            gifPreview.setVisibility(if (shopItem != null && shopItem!!.type == ShopItemType.GIF) View.VISIBLE else View.GONE)
            if (shopItem != null && shopItem!!.type != ShopItemType.MESSAGE) {
                itemImage.setVisibility(View.VISIBLE)
                itemImage.setImageUrl(shopItem!!.image)
            } else {
                itemImage.setVisibility(View.GONE)
            }

            // Store selected item
            selectedItem = shopItem
        } else {
            // Typed text selects the message item
            requestShopItem(ShopItemType.MESSAGE)
        }
    }

    // Send message with shop item
    private fun sendSelectedMessage() {
        // Returns silently unless both users and an item are present.
        val sender = myUser ?: return
        val receiver = chatUser ?: return
        val item = selectedItem ?: return

        // Get item text
        val itemText: String
        if (item.type == ShopItemType.MESSAGE) {
            itemText = messageInput.getText().toString()
            // Clearing fires the text watcher, which sees blank text and a MESSAGE item and calls
            // selectShopItem(null). So selectedItem is already null here, and the local item
            // carries the choice into the send.
            messageInput.setText("")
        } else {
            // Kiss, gift and GIF messages carry no text.
            itemText = ""
        }
        messageManager.sendMessage(
            sender, receiver, item, itemText, object : ResultCallback<SendMessageResponse>() {
                override fun onReceive(data: SendMessageResponse) {
                    handleSent(data)
                }

                // After the server answers, the message is appended, the list jumps to it, and the
                // selection resets, which reselects MESSAGE if text remains.
                private fun handleSent(sendMessageResponse: SendMessageResponse) {
                    myUser = sendMessageResponse.getMyUser()
                    coinsText.text = sender.coinsCount.toString()

                    adapter.addMessage(sendMessageResponse.getSentMessage())
                    scrollToBottom()
                    selectShopItem(null)

                    if (sendMessageResponse.getSentMessage().coinsToLow) {
                        pendingMessage = sendMessageResponse.getSentMessage()
                        ActivityCompat.startActivityForResult(this@ChatActivity, PurchaseActivity.createIntent(this@ChatActivity), 1, null)
                    }
                }
            })
    }

    /**
     * Example: first page loaded, not loading, not all loaded, offset 0 gives VISIBLE; an offset
     * of 150 gives GONE. The view is written only when the value actually changes.
     */
    private fun updateLoadMoreVisibility() {
        val visibility = if (!allLoaded && scrollOffset <= 10 && initialLoaded && !loading) {
            View.VISIBLE
        } else {
            View.GONE
        }
        if (visibility != loadMoreButton.getVisibility()) {
            loadMoreButton.setVisibility(visibility)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(MenuIds.chatMenu, menu)
        // Returning true makes the inflated menu show.
        return true
    }

    /**
     * Up behaves like back, so it also closes the panel or clears a selection before leaving.
     */
    override fun onSupportNavigateUp(): Boolean {
        this.onBackPressed()
        return true
    }

    /**
     * Each call starts a new plain thread. It runs once when the header is bound and again for
     * every incoming message of this chat.
     */
    private fun startBackgroundSync() {
        val user = chatUser ?: return

        Thread {
            App.getInstance(this).getSyncManager().sync(this, user.id)
        }.start()
    }

    /**
     * Open so subclasses can change the header.
     */
    protected open fun bindChatHeader() {
        val user = chatUser ?: return

        userAvatar.bindUser(user)
        usernameText.text = user.username
        onlineIcon.setImageResource(
            if (user.isOnline) Drawable2.iconOnline else Drawable2.iconOffline,
        )
        onlineText.text = getString(
            if (user.isOnline) StringIds2.online else StringIds2.offline,
        )

        // A saved draft is put back into the field and the MESSAGE item is selected. An empty
        // draft instead runs selectShopItem(null), which sets the first button layout.
        val draftText = DraftStore.getInstance(this).getDraft(user.id)
        if (!TextUtils.isEmpty(draftText)) {
            messageInput.setText(draftText)
            requestShopItem(ShopItemType.MESSAGE)
        } else {
            selectShopItem(null)
        }
    }

    fun scrollToBottom() {
        // The guard keeps an empty list from being asked to scroll to position -1.
        if (adapter.itemCount > 0) {
            messageList.scrollToPosition(adapter.itemCount - 1)
        }
    }

    // When a message is seen by the other user
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageSeenEvent: MessageSeenEvent) {
        chatUser?.apply {
            // Events for other chats are ignored; a match only marks the existing row as seen.
            if (this.id == messageSeenEvent.message.foreignUserId) {
                adapter.markSeen(messageSeenEvent.message)
            }
        }
    }

    // When a message is received from the other user
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageInserted: MessageInserted) {
        chatUser?.apply {
            // A new message from this user is appended, shown, and followed by another background
            // sync.
            if (this.id == messageInserted.message.foreignUserId) {
                adapter.addMessage(messageInserted.message)
                scrollToBottom()
                startBackgroundSync()
            }
        }
    }

    // When a message of this chat changes
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageChangedEvent: MessageChangedEvent) {
        chatUser?.apply {
            if (this.id == messageChangedEvent.message.foreignUserId) {
                adapter.updateMessage(messageChangedEvent.message)
            }
        }
    }

    // Called when a GIF or gift is selected
    override fun onShopItemSelected(item: ShopItem) {
        selectShopItem(item)
    }

    /**
     * Handles only request code 1 with an OK result and data; all else goes to the base class. The
     * pending message is cleared before any resend, so it is tried at most once per purchase.
     * Example: price 5 with 3 coins returned drops it without resending.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            val otherUser = chatUser ?: return
            val coins = data.getIntExtra("coins", otherUser.coinsCount)
            coinsText.text = coins.toString()

            // Send the pending message
            val message = pendingMessage
            if (message != null) {
                pendingMessage = null
                if (coins >= message.price) {
                    sendMessage(message)
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        // Back unwinds in stages: first the shop panel, then a kiss, gift or GIF selection, and
        // only then the screen itself.
        if (shopPanel.getVisibility() == View.VISIBLE) {
            shopPanel.setVisibility(View.GONE)
        } else if (selectedItem != null && selectedItem!!.type != ShopItemType.MESSAGE) {
            selectShopItem(null)
        } else {
            val intent = Intent()
            val otherUser = chatUser
            if (otherUser != null) {
                // The caller gets the chat user's id, if one was loaded, with an OK result.
                intent.putExtra("userId", otherUser.id)
            }
            this.setResult(RESULT_OK, intent)
            this.finish()
        }
    }

    /**
     * Runs on every pause, so an empty field overwrites the stored draft with empty text.
     */
    override fun onPause() {
        super.onPause()

        val user = chatUser ?: return
        DraftStore.getInstance(this).saveDraft(user.id, messageInput.getText().toString())
    }

    companion object {
        /**
         * Parses the JSON as an object first, then maps that object onto User.
         */
        fun parseUser(json: String): User =
            Gson().fromJson(JsonParser().parse(json).asJsonObject, User::class.java)

        /**
         * Writes the two extras onCreate reads: the user as JSON under "user" and the flag under
         * "random".
         */
        fun createIntent(context: Context, user: User, random: Boolean = false): Intent {
            val userJson = Gson().toJson(user)
            return Intent(context, ChatActivity::class.java).apply {
                putExtra("user", userJson)
                putExtra("random", random)
            }
        }

        /**
         * Starts the chat from any context, using the same extras as createIntent.
         */
        fun start(context: Context, user: User, random: Boolean = false) {
            context.startActivity(createIntent(context, user, random))
        }
    }
}
