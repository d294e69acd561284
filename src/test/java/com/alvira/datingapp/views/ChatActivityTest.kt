/*
 * Drives ChatActivity under Robolectric against one BackendServer started for the whole class,
 * with its address set in backend.url before any test. Each test starts on an emptied database,
 * signs in a fresh account next to the seeded one, opens the chat and acts through the views.
 * Typing selects the message item, send waits for the list to grow by one, and idleUntil runs the
 * main looper while background work finishes. The tests cover paid text, gifts and GIFs, paging,
 * running out of coins, purchase results, drafts, and the random chat started from the chat list.
 */
package com.alvira.datingapp.views

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ChatAdapter
import app.core.App
import app.enums2.Destination
import app.repo.MessageDbHelper
import app.repo.ResultCallback
import app.repo.SplashLoader
import app.repo.UserRepository
import backend.BackendServer
import com.alvira.datingapp.R
import com.alvira.datingapp.login
import com.alvira.datingapp.storage.db.AppDatabase
import com.alvira.datingapp.storage.model.ChatMessage
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.ShopItemType
import com.alvira.datingapp.widgets.NetworkImage
import com.google.gson.Gson
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Polls the condition, running every task queued on the paused main looper and sleeping 10 ms
     * between tries so work on other threads can finish; after 10 seconds it fails with the label.
     */
    private fun idleUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    // The database outlives each test in this JVM: start every test with the empty cache of a fresh install
    @Before
    fun clearDatabase() = AppDatabase.get(context).clearAllTables()

    /**
     * Hands this class's polling wait to the shared login helper.
     */
    private fun login(email: String, password: String) = login(context, email, password, ::idleUntil)

    /** Signs in a new account (50 coins) and returns the seeded account, Anna. */
    private fun signIn(): User {
        // Logging in as the seeded account first yields its User, which the chat is later opened
        // with.
        val anna = login("anna@example.com", "secret1")
        // nanoTime keeps the address unused on the shared server, since every test seeds a new
        // account.
        val email = "u${System.nanoTime()}@example.com"
        server.seed(email, "secret2", "Ben", 2, "1990-01-02", "Berlin")
        // The new account logs in last, so it is the current user when the chat opens.
        login(email, "secret2")
        return anna
    }

    private fun open(user: User): ActivityController<ChatActivity> {
        // setup takes the activity through create, start and resume. The wait then covers the
        // adapter being set and the coin balance being loaded.
        val controller = Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.createIntent(context, user)).setup()
        idleUntil("first page") { adapter(controller.get()) != null && coins(controller.get()) != "" }
        return controller
    }

    /**
     * Nullable cast, because the adapter stays unset until the first page loads.
     */
    private fun adapter(a: Activity) = a.findViewById<RecyclerView>(R.id.messageList).adapter as ChatAdapter?
    private fun coins(a: Activity) = a.findViewById<TextView>(R.id.coinsText).text.toString()
    /**
     * Reads the first stored item of the type from the local database, so the shop items must
     * already have been fetched; with none stored this throws.
     */
    private fun price(type: ShopItemType) = AppDatabase.get(context).shopItemDao.getByType(type)[0].price

    private fun type(a: Activity, text: String) {
        a.findViewById<EditText>(R.id.messageInput).setText(text)
        // Text selects the MESSAGE item, which hides the kiss button
        idleUntil("message item") { a.findViewById<View>(R.id.kissButton).visibility == View.GONE }
    }

    private fun send(a: Activity) {
        // Counts the rows before the click and then waits for exactly one more, so one send cannot
        // be mistaken for another.
        val count = adapter(a)!!.itemCount
        a.findViewById<View>(R.id.sendButton).performClick()
        idleUntil("sent message") { adapter(a)!!.itemCount == count + 1 }
    }

    @Test
    fun sentMessagesShowAndCostTheMessageItemsPrice() {
        val a = open(signIn()).get()
        assertEquals("50", coins(a))
        type(a, "Hello Anna")
        send(a)
        type(a, "How are you?")
        send(a)
        val price = price(ShopItemType.MESSAGE)
        // The balance falls by the message price on each send; for example, with a price of 5, two
        // sends leave 50 - 10 = 40.
        idleUntil("coins") { coins(a) == (50 - 2 * price).toString() }
        assertEquals(listOf("Hello Anna", "How are you?"), adapter(a)!!.getMessages().map { it.message })
        // Adapter position 1 holds the second message sent, so the list runs oldest first.
        val row = a.findViewById<RecyclerView>(R.id.messageList).findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("How are you?", row.findViewById<TextView>(R.id.messageText).text.toString())
    }

    @Test
    fun giftChosenInTheDialogIsSentForItsPrice() {
        val a = open(signIn()).get()
        a.findViewById<View>(R.id.giftButton).performClick()
        idleUntil("gift dialog") { ShadowDialog.getLatestDialog() != null }
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recycler_view)
        // The dialog's list has no real size under Robolectric. Measuring it and laying it out at
        // 600 by 600 creates the view holders; without this, position 0 has no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 600, 600)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The clear button shows only once an item is selected.
        idleUntil("gift selected") { a.findViewById<View>(R.id.clearItemButton).isShown }
        // The gift's image stands in for the text input
        assertTrue(a.findViewById<View>(R.id.itemImage).isShown)
        assertFalse(a.findViewById<View>(R.id.messageInput).isShown)
        send(a)
        // The gift is the only message, so it sits at index 0, and its stored price sets the
        // expected balance.
        val gift = adapter(a)!!.getMessages()[0]
        assertEquals(ShopItemType.GIFT, gift.type)
        idleUntil("coins") { coins(a) == (50 - gift.price).toString() }
    }

    @Test
    fun gifSentShowsAsAPictureOnBothSides() {
        val anna = signIn()
        // After signIn the new account is current; its User is kept to open the other side of the
        // chat.
        val ben = UserRepository(context).getCurrentUser()!!
        val a = open(anna).get()
        // The test switches accounts without a logout, so Ben's sync must end before the send: one ending later would
        // carry a timestamp past the GIF into Anna's sync
        idleUntil("Ben's sync") { App.get(context).lastUpdate > 0 }
        a.findViewById<View>(R.id.gifButton).performClick()
        idleUntil("gif picker") { ShadowDialog.getLatestDialog()?.findViewById<EditText>(android.R.id.edit) != null }
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // The positive button submits the typed id, and the address asserted below is built from
        // that id.
        picker.findViewById<EditText>(android.R.id.edit).setText("xT9IgG50Fb7Mi0prBC")
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil("gif selected") { a.findViewById<View>(R.id.clearItemButton).isShown }
        send(a)
        val gif = "https://media.giphy.com/media/xT9IgG50Fb7Mi0prBC/giphy.gif"
        assertEquals(gif, image(a).url)

        // Signing in as the seeded account and opening the chat with the new account checks the
        // receiving side, which must fetch the message from the server.
        login("anna@example.com", "secret1")
        val b = open(ben).get()
        idleUntil("gif arrives") { adapter(b)!!.itemCount == 1 }
        assertEquals(gif, image(b).url)
        assertTrue(image(b).isShown)
    }

    private fun image(a: Activity) =
        a.findViewById<RecyclerView>(R.id.messageList).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<NetworkImage>(R.id.messageImage)

    @Test
    fun olderMessagesPageInAboveTheFirstPage() {
        val anna = signIn()
        // Messages with ids 1 to 25 and timestamps of i times 1000 are stored locally. The seeded
        // account is both sender and chat partner on each, so all of them belong to its chat.
        for (i in 1..25) MessageDbHelper(context).insertMessage(ChatMessage().apply {
            id = i.toLong(); senderId = anna.id; foreignUserId = anna.id; message = "m$i"; timestamp = i * 1000L
        })
        val a = open(anna).get()
        idleUntil("first page") { adapter(a)!!.itemCount == 20 }
        // The first page holds the newest 20 messages, shown oldest first (m6 to m25); load more
        // then prepends the five older ones.
        assertEquals((6..25).map { "m$it" }, adapter(a)!!.getMessages().map { it.message })
        a.findViewById<View>(R.id.loadMoreButton).performClick()
        idleUntil("older page") { adapter(a)!!.itemCount == 25 }
        assertEquals((1..25).map { "m$it" }, adapter(a)!!.getMessages().map { it.message })
    }

    @Test
    fun tooFewCoinsOpensTheShop() {
        val a = open(signIn()).get()
        // Typing fetches the shop items, so the MESSAGE price is known from then on
        type(a, "message 1")
        // The loop spends all 50 coins or leaves less than one price; for example, a price of 3
        // gives 16 sends and leaves 2 coins. coerceAtLeast avoids dividing by zero when the price
        // is 0.
        for (i in 1..50 / price(ShopItemType.MESSAGE).coerceAtLeast(1)) {
            type(a, "message $i")
            send(a)
        }
        // No screen opened while the coins were enough; the next send must start PurchaseActivity
        // for a result.
        assertNull(shadowOf(a).nextStartedActivity)
        type(a, "one more")
        send(a)
        assertEquals(PurchaseActivity::class.java.name, shadowOf(a).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun purchaseResultAfterAPaidSendResendsNothing() {
        val a = open(signIn()).get()
        type(a, "only once")
        send(a)
        // Tapping the balance opens the shop for a result, which is then answered with 100 coins.
        a.findViewById<View>(R.id.coinsLayout).performClick()
        val shop = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(shop.intent, Activity.RESULT_OK, Intent().putExtra("coins", 100))
        // A resend would answer with the backend's balance; give it time to arrive
        val end = System.currentTimeMillis() + 1500
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(1, adapter(a)!!.itemCount)
        // One message and the shop's 100 coins together show that nothing was resent.
        assertEquals("100", coins(a))
    }

    @Test
    fun draftIsThereAgainAfterLeaving() {
        val anna = signIn()
        val first = open(anna)
        first.get().findViewById<EditText>(R.id.messageInput).setText("see you")
        // Takes the first activity through pause, stop and destroy before a second one is opened
        // for the same chat.
        first.pause().stop().destroy()
        val a = open(anna).get()
        assertEquals("see you", a.findViewById<EditText>(R.id.messageInput).text.toString())
    }

    @Test
    fun randomChatFromTheChatListFindsSomeoneAndOpensTheChat() {
        // Turns on randomChat in the server's view settings, which SplashLoader then loads; the
        // wait confirms the app has picked it up.
        server.viewSettings.addProperty("randomChat", true)
        SplashLoader(context).load()
        idleUntil("view settings") { App.from(context).viewSettings().randomChat() }
        signIn()
        // more people than the random page the search asks for lies deep
        repeat(120) { server.seed("p$it.${System.nanoTime()}@example.com", "secret1", "P$it", 1, "1995-01-01", "Berlin") }
        val intent = Intent(context, SingleFragmentActivity::class.java).putExtra("target", Destination.CHATLIST.name)
        val a = Robolectric.buildActivity(SingleFragmentActivity::class.java, intent).setup().get()
        a.findViewById<View>(R.id.randomChatButton).performClick()
        // someone shows after one to six seconds, then a five second countdown opens the chat
        val end = System.currentTimeMillis() + 15_000
        var started: Intent? = null
        // idleFor moves the paused looper clock forward 200 ms per round, so the delayed posts of
        // the search and the countdown run; the wall-clock limit is 15 seconds.
        while (started == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(10)
            started = shadowOf(a).nextStartedActivity
        }
        // Removed before the asserts, so even a failed assert leaves the shared server's settings
        // as the other tests expect them.
        server.viewSettings.remove("randomChat")
        assertEquals(ChatActivity::class.java.name, started!!.component!!.className)
        // The chat opens with the chosen user as JSON in the "user" extra.
        assertTrue(Gson().fromJson(started.getStringExtra("user"), User::class.java).username.startsWith("P"))
    }

    companion object {
        /**
         * One server serves every test of the class; it starts before the first test and stops
         * after the last.
         */
        lateinit var server: BackendServer

        @JvmStatic @BeforeClass
        fun start() {
            server = BackendServer.start()
            System.setProperty("backend.url", server.baseUrl())
        }

        @JvmStatic @AfterClass
        fun stop() = server.stop()
    }
}
