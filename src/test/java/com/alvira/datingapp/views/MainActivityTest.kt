/*
 * Exercises the main screen in a Robolectric run against a BackendServer started once for the
 * class. Each test first calls signIn to set the server's view settings (menu mode, tab list,
 * extra entries), reload them into App, and register a fresh account. It then calls launch to
 * build MainActivity and checks tabs, tickers, badges, drawer counts, navigation and swipe decks.
 * Polling through waitFor keeps the main looper running while network callbacks arrive on other
 * threads. The server and the account counter live in the companion, so view settings and seeded
 * users carry over from test to test.
 */
package com.alvira.datingapp.views

import android.app.Activity
import android.content.Context
import android.provider.Settings
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.enums2.Destination
import app.events.FilterChangedEvent
import app.auth.ConnectType
import app.core.App
import app.adapters.TargetAdapter
import app.fragments.RelationListFragment
import app.fragments.StreamFragment
import app.repo.ResultCallback
import app.repo.SplashLoader
import app.repo.UserRepository
import app.resids.ViewIds
import backend.BackendServer
import com.alvira.datingapp.R
import com.alvira.datingapp.network.request.ConnectReq
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.Gender
import com.alvira.datingapp.widgets.FloatingActionMenu
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.JsonArray
import org.greenrobot.eventbus.EventBus
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    // EventBus outlives a test's application: each test gets a new bus (the old one holds the last
    // test's activities and may wait on a main looper cleared since)
    @Before
    fun newEventBus() {
        // Clearing the static field makes the next EventBus.getDefault() call build a new bus, so
        // subscribers registered by activities from earlier tests receive no posts.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Polls until probe gives a non-null value and returns it, throwing "no <what>" after 15
     * seconds; each round drains the main looper first so posted callbacks can set what the probe
     * reads.
     */
    private fun <T : Any> waitFor(what: String, probe: () -> T?): T {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            check(System.currentTimeMillis() < end) { "no $what" }
            // The short sleep lets background threads such as network calls make progress between
            // polls.
            Thread.sleep(20)
        }
    }

    /**
     * A new user signs up against the backend stand-in (the seeded Anna likes every new account)
     * under view settings with this menu mode, these tabs and the extra menu entries on or off.
     */
    private fun signIn(menu: Int, extras: Boolean = true, tabs: List<String> = listOf("stream", "chatList", "matchMe", "visitor")): User {
        // These keys stay on the shared server after the test, so every signIn overwrites menu,
        // tabs and the four extras instead of relying on defaults.
        server.viewSettings.addProperty("menu", menu)
        server.viewSettings.add("tabs", JsonArray().apply { tabs.forEach { add(it) } })
        listOf("favorites", "ghost", "icebreaker", "booster").forEach { server.viewSettings.addProperty(it, extras) }
        SplashLoader(context).loadClient()
        SplashLoader(context).load()
        // App may still hold the previous test's settings, so this waits until menu and tab count
        // match what was just set, e.g. menu 4 with 2 tabs.
        waitFor("view settings") { App.from(context).viewSettings.takeIf { it.hasGame() && it.menu == menu && it.getViewTabs().size == tabs.size } }
        // Registration below needs the client hash from loadClient; an empty hash counts as not
        // loaded yet.
        waitFor("client") { App.from(context).settings.clientHash.ifEmpty { null } }
        var user: User? = null
        val req = ConnectReq(context, ConnectType.REGISTER)
        // The pre-increment gives every sign-in in the class run its own email and username, e.g.
        // the third call registers number 3 and the name Uli3.
        req.setCredentials("user${++accounts}@example.com", "secret1", "Uli$accounts", Gender.FEMALE, "1990-01-01")
        UserRepository(context).connect(req, object : ResultCallback<User>() {
            override fun onFirstResult(data: User) { user = data }
        })
        // The callback runs on a later looper turn, so the user is only read through waitFor.
        return waitFor("sign-in") { user }
    }

    /**
     * setup() drives the activity through create, start, resume and visible, and the idle
     * afterwards runs work posted during those steps.
     */
    private fun launch(intent: Intent = Intent(context, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun opensInEachMenuModeWithItsTabsAndTheFirstTabsFragment() {
        signIn(0)
        launch().apply {
            assertEquals(View.VISIBLE, findViewById<View>(ViewIds.bottomTabs).visibility)
            assertEquals(4, findViewById<BottomNavigationView>(ViewIds.bottomTabs).menu.size())
            // ViewPager2's FragmentStateAdapter tags its fragments "f" plus the item id, so "f0"
            // is the fragment of the first tab.
            assertTrue(supportFragmentManager.findFragmentByTag("f0") is StreamFragment)
        }
        signIn(1)
        launch().apply {
            assertEquals(View.VISIBLE, findViewById<View>(ViewIds.tabLayout).visibility)
            assertEquals(4, findViewById<TabLayout>(ViewIds.tabLayout).tabCount)
        }
        signIn(2)
        launch().apply {
            // the tabs, then the menu entries but the own profile, then the game
            assertEquals(9, findViewById<RecyclerView>(ViewIds.drawerTargetList).adapter!!.itemCount)
        }
        signIn(3)
        launch().apply {
            assertEquals(View.VISIBLE, findViewById<View>(ViewIds.actionMenu).visibility)
            assertEquals(4, findViewById<FloatingActionMenu>(ViewIds.actionMenu).childCount)
        }
        signIn(4, extras = false, tabs = listOf("stream", "chatList"))
        launch().apply {
            // the two tabs and the own profile as toolbar icons
            assertEquals(3, findViewById<Toolbar>(ViewIds.toolbar).menu.size())
        }
    }

    @Test
    fun aTickerEntryShowsAndItsTapOpensItsTarget() {
        signIn(1, extras = false)
        val activity = launch()
        val top = activity.findViewById<View>(ViewIds.topTicker)
        val entry = waitFor("ticker") {
            // The ticker has two entry slots; whichever is visible while the ticker is visible is
            // the one to test.
            listOf(R.id.ticker_first, R.id.ticker_second).map { top.findViewById<View>(it) }
                .firstOrNull { top.visibility == View.VISIBLE && it.visibility == View.VISIBLE }
        }
        val text = entry.findViewById<TextView>(ViewIds.ticker_text).text.toString()
        // The entry's text is passed as the assertion message so a failure shows what the ticker
        // said.
        assertTrue(text, text.endsWith("has joined"))
        entry.performClick()
        val started = waitFor("profile") { shadowOf(activity).nextStartedActivity }
        assertEquals(ProfileActivity::class.java.name, started.component!!.className)
        val person = Gson().fromJson(started.getStringExtra("user"), User::class.java)
        // The opened profile must be the person the ticker named, so the text starts with that
        // user's username.
        assertTrue(text, text.startsWith(person.username))
    }

    @Test
    fun theTickerHistoryStartsCollapsedAndItsArrowOpensItsRows() {
        signIn(0)
        val main = launch()
        val history = main.findViewById<View>(ViewIds.tickerContainer)
        val list = main.findViewById<RecyclerView>(R.id.history_list)
        val arrow = main.findViewById<View>(R.id.history_arrow_down)
        // Each idle call also moves the clock 100 ms, so delayed posts and animations of the
        // history panel advance between polls.
        val idle = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        waitFor("a ticker in the history") { idle(); history.takeIf { it.isShown && list.adapter!!.itemCount > 0 } }
        // collapsed: the arrow and the handle below it over the stream
        assertEquals(arrow.height + main.findViewById<View>(R.id.history_handle_bottom).height, history.height)
        assertTrue(arrow.isShown)
        // The arrow is tapped with raw down and up events at its origin rather than performClick.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { arrow.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 0f, 0f, 0)) }
        // The history counts as open once its first row is laid out with a height and shown.
        val row = waitFor("the history open") { idle(); list.getChildAt(0)?.takeIf { it.isShown && it.height > 0 } }
        row.performClick()
        val started = waitFor("profile") { shadowOf(main).nextStartedActivity }
        assertEquals(ProfileActivity::class.java.name, started.component!!.className)
    }

    @Test
    fun aCounterFromTheServerShowsAsABadge() {
        signIn(0)
        val tabs = launch().findViewById<BottomNavigationView>(ViewIds.bottomTabs)
        // the likes tab: the likes of the seeded accounts, counted by the server
        val badge = waitFor("badge") { tabs.getBadge(2) }
        assertTrue(badge.number > 0)
        // The badge must show the same number that App's counters hold, not just any positive
        // value.
        assertEquals(App.from(context).counters.getLikes(), badge.number)
    }

    @Test
    fun theDrawerCountsTheLikesAndTheGamesFreeSpins() {
        signIn(2)
        val list = launch().findViewById<RecyclerView>(ViewIds.drawerTargetList)
        val adapter = list.adapter as TargetAdapter
        // Binds the given row into a new holder of view type 0 and returns the count text, or null
        // while the count view is not visible, so waitFor keeps polling.
        fun count(row: Int) = adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, row) }.itemView
            .findViewById<TextView>(ViewIds.target_count).takeIf { it.visibility == View.VISIBLE }?.text?.toString()
        // rows: stream, chat list, likes, visitors, the four menu entries, the game
        val likes = waitFor("likes") { count(2) }
        assertEquals(App.from(context).counters.getLikes().toString(), likes)
        // Row 8 is the game, the ninth row, and a new account is expected to show one free spin.
        assertEquals("1", waitFor("free spins") { count(8) })
    }

    @Test
    fun pushesAndDeepLinksNavigate() {
        signIn(0)
        // Bob is seeded after sign-in; seed returns his id, which the push, the chat and the
        // profile link are checked against.
        val bob = server.seed("bob$accounts@example.com", "secret2", "Bob", 2, "1990-01-02", "Berlin")
        // A push reaches the activity as intent extras: target names the screen and userId the
        // person.
        val push = launch(Intent(context, MainActivity::class.java).putExtra("target", "chat").putExtra("userId", bob))
        val chat = waitFor("chat") { shadowOf(push).nextStartedActivity }
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(bob, Gson().fromJson(chat.getStringExtra("user"), User::class.java).id)

        // The deep link's query sets the signed-in user's filter: gender male and an age range of
        // 25 to 30.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://alvira.example/stream?gender=male&age_from=25&age_to=30")))
        val filter = App.from(context).getUser()!!.filter
        assertEquals(listOf(Gender.MALE, 25, 30), listOf(filter.gender, filter.minAge, filter.maxAge))

        // The app's own links reach the main screen through the manifest
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://alviradating.com/profile?user_id=$bob"))
        // Resolving through the package manager shows that the manifest maps the app's own profile
        // link to MainActivity.
        val handler = context.packageManager.resolveActivity(link, 0)!!.activityInfo.name
        assertEquals(MainActivity::class.java.name, handler)
        // setClassName makes the link explicit so Robolectric builds exactly the resolved
        // activity.
        val linked = launch(link.setClassName(context, handler))
        val profile = waitFor("profile") { shadowOf(linked).nextStartedActivity }
        assertEquals(bob, Gson().fromJson(profile.getStringExtra("user"), User::class.java).id)
    }

    @Test
    @Config(qualifiers = "h1200dp") // room for a card below the offer
    fun theProfilesAnswerAndThePermissionAnswerReachTheStream() {
        // These settings are set before signIn so SplashLoader reads them in the same load;
        // streamStyle 0 is expected to give the compact cards clicked below.
        server.viewSettings.addProperty("streamStyle", 0)
        server.viewSettings.addProperty("filter", 1)
        // Carl is seeded so the stream has at least one card besides the seeded accounts.
        server.seed("carl${accounts}@example.com", "secret2", "Carl", 2, "1990-01-02", "Berlin")
        signIn(0)
        val main = launch()
        // Each call waits for a card's like view, advancing the clock 20 ms per poll, and looks it
        // up again so a rebound card is found.
        val like = { waitFor("a card") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); main.findViewById<View>(R.id.compact_card_like) } }
        // Walks up from the like view to the child of the RecyclerView, the whole card, and clicks
        // it so the card opens the profile rather than liking.
        generateSequence(like()) { it.parent as? View }.first { it.parent is RecyclerView }.performClick()
        val profile = shadowOf(main).nextStartedActivityForResult
        // The profile is started for result with request code 5, the code the stream expects back.
        assertEquals(5, profile.requestCode)
        val id = Gson().fromJson(profile.intent.getStringExtra("user"), User::class.java).id
        // The result mimics the profile screen's reply: the user id and the state LIKE, which must
        // mark the card's like view as selected.
        shadowOf(main).receiveResult(profile.intent, Activity.RESULT_OK, Intent().putExtra("userId", id).putExtra("state", "LIKE"))
        waitFor("the card liked") { like().takeIf { it.isSelected } }

        // "Locate me" in the filter dialog goes on once the permission is allowed: this phone has no fix
        main.findViewById<View>(R.id.mainFab).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.mapButton).performClick()
        val asked = shadowOf(main).lastRequestedPermission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*asked.requestedPermissions)
        // IntArray of zeros means every permission is PERMISSION_GRANTED, which is 0 on Android.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        waitFor("location settings") {
            // Started activities are drained until the location settings screen turns up, since
            // other starts may be queued before it.
            generateSequence { shadowOf(main).nextStartedActivity }.firstOrNull { it.action == Settings.ACTION_LOCATION_SOURCE_SETTINGS }
        }
    }

    @Test
    fun aMenuEntryThatIsNoTabOpensOnItsOwnAndTheStreamWithoutOne() {
        signIn(0)
        val main = launch()
        // favorites: the first entry of the bottom navigation
        main.findViewById<BottomNavigationView>(ViewIds.bottomNavigation).selectedItemId = 1
        val started = waitFor("favorites") { shadowOf(main).nextStartedActivity }
        // The started intent is replayed into a SingleFragmentActivity to check which fragment it
        // hosts.
        val favorites = Robolectric.buildActivity(SingleFragmentActivity::class.java, started).setup().get()
        assertTrue(favorites.supportFragmentManager.findFragmentById(ViewIds.singleFragmentContainer) is RelationListFragment)
        // Without a target extra, SingleFragmentActivity falls back to the stream.
        val plain = Robolectric.buildActivity(SingleFragmentActivity::class.java).setup().get()
        assertTrue(plain.supportFragmentManager.findFragmentById(ViewIds.singleFragmentContainer) is StreamFragment)
    }

    @Test
    fun aTabPastTheFifthOpensThoughTheBottomBarHoldsFive() {
        // Six tabs are set, one more than the bottom bar holds.
        signIn(0, tabs = listOf("stream", "chatList", "matchMe", "swipe", "favorites", "visitor"))
        val main = launch()
        assertTrue(main.onMenuTarget(Destination.VISITORS))
        // VISITORS is the sixth tab, so the pager must be at index 5.
        assertEquals(5, main.findViewById<ViewPager2>(ViewIds.viewPager).currentItem)
    }

    @Test
    fun theToolbarIconModeKeepsTheEntriesPastTheFifthInTheToolbar() {
        // the four tabs, the own profile and the four extra entries
        signIn(4)
        // Nine entries are split: five stay in the bottom navigation and the other four move to
        // the toolbar.
        val main = launch()
        assertEquals(5, main.findViewById<BottomNavigationView>(ViewIds.bottomNavigation).menu.size())
        assertEquals(4, main.findViewById<Toolbar>(ViewIds.toolbar).menu.size())
    }

    /**
     * Seeds two extra accounts with unique emails and names, e.g. Man1 plus the counter, so a
     * swipe deck has users to show.
     */
    private fun seedMen() = (1..2).forEach { server.seed("man$it-${++accounts}@example.com", "secret2", "Man$it$accounts", 2, "1990-01-02", "Berlin") }

    /**
     * Looks a view up inside the fragment's current view, so it follows view recreation.
     */
    private fun SwipeFragment.shown(id: Int) = requireView().findViewById<View>(id)

    @Test
    fun aReloadedSwipeDeckCountsItsUsersFromTheFirstPage() {
        seedMen()
        signIn(0, tabs = listOf("swipe", "chatList"))
        val swipe = launch().supportFragmentManager.findFragmentByTag("f0") as SwipeFragment
        // The count after the first page is the baseline for the reload.
        val first = waitFor("the first page") { swipe.getLoadedCount().takeIf { it > 0 } }
        // Posting a filter change with the unchanged filter makes the deck reload from its first
        // page.
        EventBus.getDefault().post(FilterChangedEvent(App.from(context).getUser()!!.filter))
        // The progress bar going to GONE marks the end of the reload.
        waitFor("the reload") { swipe.shown(ViewIds.PROGRESS_BAR).takeIf { it.visibility == View.GONE } }
        // A reload must restart the count rather than add the new page to the old one.
        assertEquals(first, swipe.getLoadedCount())
    }

    @Test
    fun aSwipeDeckWhoseViewIsMadeAgainShowsItsCardsThere() {
        seedMen()
        signIn(0, tabs = listOf("swipe", "chatList"))
        val single = Robolectric.buildActivity(SingleFragmentActivity::class.java,
            Intent(context, SingleFragmentActivity::class.java).putExtra("target", "SWIPE")).setup().get()
        val swipe = single.supportFragmentManager.findFragmentById(ViewIds.singleFragmentContainer) as SwipeFragment
        waitFor("cards") { (swipe.shown(ViewIds.DRAG_LAYOUT) as ViewGroup).takeIf { it.childCount > 0 } }
        // Detaching and attaching destroys the fragment's view and builds a new one while the
        // fragment itself stays.
        single.supportFragmentManager.beginTransaction().detach(swipe).commitNow()
        single.supportFragmentManager.beginTransaction().attach(swipe).commitNow()
        // Cards must be put into the new drag layout, not left in the discarded one.
        waitFor("cards in the new view") { (swipe.shown(ViewIds.DRAG_LAYOUT) as ViewGroup).takeIf { it.childCount > 0 } }
    }

    companion object {
        lateinit var server: BackendServer
        /**
         * Counts registrations across the class run so every email and username stays unique on
         * the shared server.
         */
        var accounts = 0

        @JvmStatic @BeforeClass
        fun start() {
            server = BackendServer.start()
            // The base URL is published as the backend.url system property before any test runs.
            System.setProperty("backend.url", server.baseUrl())
        }

        @JvmStatic @AfterClass
        fun stop() = server.stop()
    }
}
