/*
 * Opens each list screen through SingleFragmentActivity under Robolectric, against a BackendServer
 * shared by the class, on a device emptied before each test. Helpers use the app's own
 * repositories to register a fresh account, have the seeded account visit it from its own session,
 * or send the seeded account a message. They then clear the local tables, so each screen must load
 * from the server. Tests poll with idleUntil, lay lists out tall enough to read every row's text,
 * and check what shows. They also cover refilling after the back stack, swipe deletion and the
 * discovery grid.
 */
package com.alvira.datingapp.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ChatListAdapter
import app.auth.ConnectType
import app.core.App
import app.enums2.Destination
import app.repo.MessageDbHelper
import app.repo.RelationRepository
import app.repo.ResultCallback
import app.repo.ShopRepository
import app.repo.SplashLoader
import app.repo.UserRepository
import backend.BackendServer
import com.alvira.datingapp.R
import com.alvira.datingapp.network.request.ChatListReq
import com.alvira.datingapp.network.request.ConnectReq
import com.alvira.datingapp.network.response.ResponseListener
import com.alvira.datingapp.storage.db.AppDatabase
import com.alvira.datingapp.storage.model.Chat
import com.alvira.datingapp.storage.model.Client
import com.alvira.datingapp.storage.model.ShopItem
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.Gender
import com.alvira.datingapp.storage.model.enums.RelationState
import com.alvira.datingapp.storage.model.enums.ShopItemType
import com.google.android.material.tabs.TabLayout
import org.greenrobot.eventbus.EventBus
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.atomic.AtomicReference

/** The list screens as SingleFragmentActivity shows them, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ListScreensTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    // The database and EventBus outlive a test's application: each test starts on an empty device
    // with a new bus (the old one holds the last test's screens and may wait on a cleared looper)
    @Before
    fun emptyDevice() {
        AppDatabase.get(context).clearAllTables()
        // Setting EventBus's static default instance to null makes the next EventBus.getDefault
        // call build a new bus.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Runs queued main-looper tasks and sleeps 10 ms per round until the condition holds, failing
     * after 15 seconds with the label.
     */
    private fun idleUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * The callback stores its first result; the AtomicReference makes that value visible to the
     * polling thread.
     */
    private fun connect(req: ConnectReq): User {
        val user = AtomicReference<User>()
        UserRepository(context).connect(req, object : ResultCallback<User>() {
            override fun onFirstResult(data: User) = user.set(data)
        })
        idleUntil("connect") { user.get() != null }
        return user.get()
    }

    /**
     * Every account in these tests uses the same password.
     */
    private fun login(email: String) =
        connect(ConnectReq(context, ConnectType.LOGIN).apply { setCredentials(email, "secret1") })

    /** A device with the backend's view settings, signed up as a new account (Anna likes it). */
    private fun register(): User {
        val client = AtomicReference<Client>()
        // The device's client record is loaded and awaited before the view settings are loaded.
        SplashLoader(context).loadClient(object : ResultCallback<Client>() {
            override fun onFirstResult(data: Client) = client.set(data)
        })
        idleUntil("device") { client.get() != null }
        SplashLoader(context).load()
        // boosterActive turning true is taken as the sign that the backend's view settings have
        // arrived.
        idleUntil("view settings") { App.from(context).viewSettings().boosterActive() }
        // nanoTime makes the name, and the address built from it, new on the shared server.
        val name = "Ben${System.nanoTime()}"
        return connect(ConnectReq(context, ConnectType.REGISTER).apply {
            setCredentials("$name@example.com", "secret1", name, Gender.MALE, "1990-01-02")
        })
    }

    /** Anna visits [me]'s profile from her device; then [me] is signed in again on an empty one. */
    private fun visitedByAnna(me: User) {
        login("anna@example.com")
        // The visit is created while the seeded account is signed in.
        RelationRepository(context).createRelation(RelationState.VISIT, me)
        val relations = AppDatabase.get(context).relationDao()
        // Waits until the visit is stored and no relation remains unsynced, meaning it has been
        // sent.
        idleUntil("visit sent") { relations.byState(RelationState.VISIT, 1).isNotEmpty() && relations.getUnsynced().isEmpty() }
        // Clearing the tables before logging back in leaves the new account's device with nothing
        // cached, so its lists come from the server.
        AppDatabase.get(context).clearAllTables()
        login(me.email)
    }

    private fun open(target: Destination): Activity {
        // The extra SingleFragmentActivity.start puts the target in
        val intent = Intent(context, SingleFragmentActivity::class.java).putExtra("target", target.name)
        return Robolectric.buildActivity(SingleFragmentActivity::class.java, intent).setup().get()
    }

    /** Lays the list out tall enough for every row and gives the texts of its rows. */
    private fun rows(list: RecyclerView): List<String> {
        // A RecyclerView lays out only the rows that fit; a height of 20000 px fits every row, so
        // childCount covers the whole list.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        // Each row's texts are joined with "|", so a check can match any text in the row.
        return (0 until list.childCount).map { texts(list.getChildAt(it)).joinToString("|") }
    }

    /**
     * Depth first: a TextView gives its text, a group gives its children's texts in order, and any
     * other view gives nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun likeAndVisitFromAnnaShowInTheirLists() {
        visitedByAnna(register())
        val likes = open(Destination.LIKES).findViewById<RecyclerView>(R.id.custom_recycler_view_profiles)
        idleUntil("likes") { rows(likes).any { it.contains("Anna") } }
        val visitors = open(Destination.VISITORS).findViewById<RecyclerView>(R.id.custom_recycler_view_profiles)
        idleUntil("visitors") { rows(visitors).any { it.contains("Anna") } }
        // The visitors list holds only the one visit.
        assertEquals(1, visitors.adapter!!.itemCount)
    }

    @Test
    fun likeAndVisitFromAnnaShowAsNotifications() {
        visitedByAnna(register())
        val list = open(Destination.NOTIFICATIONS).findViewById<RecyclerView>(R.id.custom_recycler_view_notifications)
        // Two entries are expected: the like from registering and the visit.
        idleUntil("notifications") { list.adapter?.itemCount == 2 }
        val shown = rows(list)
        assertTrue(shown.toString(), shown.all { it.contains("Anna") })
        // The strings q2 and b1 must each appear in some row.
        assertTrue(shown.any { it.contains(context.getString(R.string.q2)) })
        assertTrue(shown.any { it.contains(context.getString(R.string.b1)) })
    }

    @Test
    fun likesAndVisitsShareOneScreenAsTabs() {
        register()
        val a = open(Destination.LIKES_VISITS)
        val tabs = a.findViewById<TabLayout>(R.id.tabLayout)
        // Tab titles follow Destination.getTitle, in the order LIKES then VISITORS.
        assertEquals(listOf(Destination.LIKES, Destination.VISITORS).map { context.getString(Destination.getTitle(it)) },
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // The pager makes its first page once laid out
        idleUntil("likes page") { a.findViewById<RecyclerView?>(R.id.custom_recycler_view_profiles)?.let { rows(it) }?.any { it.contains("Anna") } == true }
    }

    /**
     * Opens [target] and waits until it is [filled]; then puts its fragment on the back stack behind
     * a blank one, brings it back, and waits until its new view is filled too.
     */
    private fun backStackRefills(target: Destination, filled: (Activity) -> Boolean) {
        val a = open(target) as FragmentActivity
        idleUntil("$target") { filled(a) }
        val fragments = a.supportFragmentManager
        // Replacing the target with an empty Fragment on the back stack destroys the target's view
        // but keeps the fragment. executePendingTransactions applies the replace at once, and
        // popBackStackImmediate recreates the view, which must fill again without a new activity.
        fragments.beginTransaction().replace(R.id.singleFragmentContainer, Fragment()).addToBackStack(null).commit()
        fragments.executePendingTransactions()
        fragments.popBackStackImmediate()
        idleUntil("$target back from the back stack") { filled(a) }
    }

    /**
     * Nullable lookup, because on the tabs screen the list exists only once the pager has made its
     * page.
     */
    private fun likesShowAnna(a: Activity) =
        a.findViewById<RecyclerView?>(R.id.custom_recycler_view_profiles)?.let { rows(it) }?.any { it.contains("Anna") } == true

    @Test
    fun likesFillTheirNewViewAfterTheBackStack() {
        register()
        backStackRefills(Destination.LIKES, ::likesShowAnna)
    }

    @Test
    fun notificationsFillTheirNewViewAfterTheBackStack() {
        visitedByAnna(register())
        backStackRefills(Destination.NOTIFICATIONS) { it.findViewById<RecyclerView>(R.id.custom_recycler_view_notifications).adapter?.itemCount == 2 }
    }

    @Test
    fun discoveryFillsItsNewViewAfterTheBackStack() {
        register()
        // The discovery grid must show a Berlin hotspot and the seeded user.
        backStackRefills(Destination.DISCOVERY) { a -> rows(a.findViewById(R.id.selectionList)).let { r -> r.any { it.contains("Berlin") } && r.any { it.contains("Anna") } } }
    }

    @Test
    fun tabsFillTheirNewViewAfterTheBackStack() {
        register()
        backStackRefills(Destination.LIKES_VISITS) { it.findViewById<TabLayout>(R.id.tabLayout).tabCount == 2 && likesShowAnna(it) }
    }

    private fun sendToAnna(me: User, text: String): User {
        // Logging in as the seeded account yields its User; the new account then signs in again to
        // send the message.
        val anna = login("anna@example.com")
        login(me.email)
        val items = AtomicReference<List<*>>()
        // Fetches the MESSAGE shop items; the first entry pays for the message.
        ShopRepository(context).getShopItems(ShopItemType.MESSAGE, object : ResultCallback<List<*>>() {
            override fun onFirstResult(data: List<*>) = items.set(data)
        })
        idleUntil("message item") { items.get() != null }
        val sent = AtomicReference<Any?>()
        MessageDbHelper(context).sendMessage(me, anna, items.get()[0] as ShopItem, text, object : ResultCallback<Any?>() {
            override fun onFirstResult(data: Any?) = sent.set(data)
        })
        idleUntil("message sent") { sent.get() != null }
        // The chat list then comes from the backend
        AppDatabase.get(context).clearAllTables()
        return anna
    }

    /**
     * The chat list once its first page is there and the sync it starts on resume is done: the sync
     * sets lastUpdate before it stores the chats, and stores Anna's like after them.
     */
    private fun openChatList(): Activity {
        val a = open(Destination.CHATLIST)
        val relations = AppDatabase.get(context).relationDao()
        // Both conditions matter: the row shows the chat is listed, and the stored GET_LIKE row
        // shows the sync has finished, since it is stored after the chats.
        idleUntil("chat row") { chatRow(a.findViewById(R.id.recyclerView), "Hi Anna") != null && relations.byState(RelationState.GET_LIKE, 1).isNotEmpty() }
        return a
    }

    private fun chatRow(list: RecyclerView, text: String): View? {
        // Lays the list out first so every row is a child. texts(...).contains matches a whole
        // TextView text, not part of one.
        rows(list)
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { texts(it).contains(text) }
    }

    private fun serverChats(): List<Chat> {
        val chats = AtomicReference<List<Chat>>()
        // Asks the server directly from time 0, so the result does not depend on the local
        // database. Errors are dropped, which leaves the wait to time out on failure.
        ChatListReq.getAll(context, 0L).call(object : ResponseListener<List<Chat>> {
            override fun onFinish(result: List<Chat>) = chats.set(result)
            override fun onBackendError(errors: List<*>) {}
            override fun onRequestError(e: Exception?) {}
        })
        idleUntil("server chats") { chats.get() != null }
        return chats.get()
    }

    @Test
    fun chatShowsInTheChatListAndSwipingDeletesIt() {
        val me = register()
        val anna = sendToAnna(me, "Hi Anna")
        val a = openChatList()
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(texts(chatRow(list, "Hi Anna")!!).contains(anna.username))
        assertFalse(a.findViewById<View>(R.id.infoText).isShown)

        // The ItemTouchHelper is found among the list's item decorations, where attaching it to
        // the list places it.
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>()[0]
        // The callback is read from ItemTouchHelper's private mCallback field, and onSwiped is
        // called directly instead of simulating a drag.
        val swipe = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        swipe.onSwiped(list.getChildViewHolder(chatRow(list, "Hi Anna")!!), ItemTouchHelper.LEFT)
        idleUntil("confirm dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // button1 is the dialog's positive button, which confirms the delete.
        ShadowDialog.getLatestDialog().findViewById<Button>(android.R.id.button1).performClick()
        idleUntil("row removed") { chatRow(list, "Hi Anna") == null }
        // With the last row gone, the empty-list info text shows and the adapter holds no items.
        assertTrue(a.findViewById<View>(R.id.infoText).isShown)
        assertTrue((list.adapter as ChatListAdapter).items.isEmpty())
        // Polls the server, one request per round, until the delete has reached it.
        idleUntil("deleted on the server") { serverChats().isEmpty() }
    }

    @Test
    fun chatResultReloadsItsRow() {
        val me = register()
        val anna = sendToAnna(me, "Hi Anna")
        val a = openChatList()
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        chatRow(list, "Hi Anna")!!.performClick()
        // Tapping the row starts ChatActivity for a result.
        val chat = shadowOf(a).nextStartedActivityForResult
        assertEquals(ChatActivity::class.java.name, chat.intent.component!!.className)

        // Only the local row changes, so seeing "See you" after the result shows the row was
        // reloaded from the database for the returned userId.
        val stored = AppDatabase.get(context).chatDao().find(anna.id)!!.apply { lastMessageText = "See you" }
        AppDatabase.get(context).chatDao().update(stored)
        shadowOf(a).receiveResult(chat.intent, Activity.RESULT_OK, Intent().putExtra("userId", anna.id))
        idleUntil("row reloaded") { chatRow(list, "See you") != null }
    }

    @Test
    fun discoveryListsHotspotsAndNewestUsers() {
        register()
        val a = open(Destination.DISCOVERY)
        val grid = a.findViewById<RecyclerView>(R.id.selectionList)
        idleUntil("hotspots and users") { rows(grid).let { r -> r.any { it.contains("Berlin") } && r.any { it.contains("Anna") } } }
        // The grid's first child is itself a RecyclerView of hotspots; it is laid out so its first
        // hotspot can be clicked.
        val hotspots = grid.getChildAt(0) as RecyclerView
        rows(hotspots)
        hotspots.getChildAt(0).performClick()
        assertEquals(CityOrRadiusActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    companion object {
        /**
         * One server serves the whole class, and backend.url is set before any test runs.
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
