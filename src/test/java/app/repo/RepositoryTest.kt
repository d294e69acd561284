/*
 * Robolectric tests of the repositories' callbacks, the events they post and relation syncing. One
 * BackendServer is shared by the whole class: it is started in @BeforeClass and stopped in
 * @AfterClass, so users seeded by one test remain for the next. Probe turns a ResultCallback into
 * something a test can block on. login() first loads the client and then signs Anna in, waiting
 * for each step in turn.
 */
package app.repo

import android.content.Context
import app.auth.ConnectType
import app.core.App
import backend.BackendServer
import com.alvira.datingapp.network.request.ConnectReq
import com.alvira.datingapp.network.response.model.PagingResponse
import com.alvira.datingapp.network.response.model.SendMessageResponse
import com.alvira.datingapp.storage.db.AppDatabase
import com.alvira.datingapp.storage.model.ChatMessage
import com.alvira.datingapp.storage.model.Client
import com.alvira.datingapp.storage.model.Notification
import com.alvira.datingapp.storage.model.RelationItem
import com.alvira.datingapp.storage.model.ShopItem
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.RelationState
import com.alvira.datingapp.storage.model.enums.ShopItemType
import events.ChatInserted
import events.UserUpdatedEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** What reaches a callback: the first result, or the failure hook and then error codes or an exception. */
    private class Probe<T> : ResultCallback<T>(true) {
        private val done = CountDownLatch(1)
        var result: T? = null
        var codes: List<Int>? = null
        var failed = false

        override fun onFirstResult(data: T) { result = data; done.countDown() }
        override fun onStart() { failed = true }
        override fun onErrors(errorCodes: List<Int>) { codes = errorCodes; done.countDown() }
        // An exception leaves both result and codes null.
        override fun onException(e: Exception?) { done.countDown() }

        // Fails the test after 10 s without an answer, and returns the probe so calls can chain.
        fun await() = apply { assertTrue(done.await(10, TimeUnit.SECONDS)) }
    }

    class Events {
        /**
         * Additions and reads are synchronized because EventBus may deliver on the posting thread
         * rather than the test's.
         */
        val posted = ArrayList<Any>()
        @Subscribe fun on(e: UserUpdatedEvent) { synchronized(posted) { posted.add(e) } }
        @Subscribe fun on(e: ChatInserted) { synchronized(posted) { posted.add(e) } }
    }

    private fun login(password: String) = Probe<User>().also {
        // The client load is awaited before the login request is built.
        Probe<Client>().also { c -> SplashLoader(context).loadClient(c) }.await()
        UserRepository(context).connect(ConnectReq(context, ConnectType.LOGIN).apply { setCredentials("anna@example.com", password) }, it)
    }.await()

    @Test
    fun resultsReachTheirCallbacksAndSubscribers() {
        // Registered first, so events from every later step are caught.
        val events = Events().also { EventBus.getDefault().register(it) }
        // A fresh server already holds Anna, with password secret1.
        val anna = login("secret1").result!!
        val coins = anna.coinsCount
        assertTrue(App.from(context).settings.clientHash.isNotEmpty())

        // seed returns the new user's id, which is all the send needs from Bob.
        val bob = User().apply { id = server.seed("bob@example.com", "secret2", "Bob", 2, "1990-01-02", "Berlin") }
        val item = ShopItem().apply { id = 1; type = ShopItemType.MESSAGE; price = 10 }
        val sent = Probe<SendMessageResponse>().also { MessageDbHelper(context).sendMessage(anna, bob, item, "hi", it) }.await().result!!
        assertTrue(sent.sentMessage.id > 0)
        // The shop item's price of 10 comes off the balance Anna had at login.
        assertEquals(coins - 10, sent.myUser.coinsCount)

        // Reads the first 20 messages of the chat with Bob.
        val page = Probe<PagingResponse>().also { MessageDbHelper(context).loadPage(bob.id, 0, 20, it) }.await().result!!
        assertEquals(listOf("hi"), page.items.map { (it as ChatMessage).message })
        // Unregistering before the check stops further posts. The set comparison ignores order and
        // how often each event came.
        EventBus.getDefault().unregister(events)
        assertEquals(setOf(UserUpdatedEvent::class, ChatInserted::class), synchronized(events.posted) { events.posted.map { it::class }.toSet() })
    }

    @Test
    fun backendErrorCodeReachesOnErrorsAfterTheFailureHook() {
        val probe = login("wrong")
        assertTrue(probe.failed)
        // The same code the backend returns for a wrong password in BackendServerTest.
        assertEquals(listOf(1004), probe.codes)
    }

    @Test
    fun likesErrorReachesTheNotificationsCallback() {
        val probe = Probe<List<Notification>>()
        // The errors are dispatched directly, without the network.
        RelationNotifier.LikesCallback(RelationNotifier(context), probe).dispatchErrors(listOf(3))
        assertEquals(listOf(3), probe.await().codes)
    }

    @Test
    fun relationStoredDuringASyncStaysUnsynced() {
        val relations = AppDatabase.get(context).relationDao
        // u1 is taken into the snapshot that getUnsynced returns, as a sync in progress would be.
        relations.insert(RelationItem().apply { foreignUserId = "u1"; state = RelationState.LIKE; timestamp = 10 })
        val sent = relations.getUnsynced()
        // u2 arrives while that sync is still running.
        relations.insert(RelationItem().apply { foreignUserId = "u2"; state = RelationState.LIKE; timestamp = 20 })

        // Finishing the sync successfully must mark only the snapshot as synced, leaving u2 for
        // the next round.
        RelationRepository(context).SetRelationListener(sent, relations, null).onFinish(true)
        assertEquals(listOf("u2"), relations.getUnsynced().map { it.foreignUserId })
    }

    companion object {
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
