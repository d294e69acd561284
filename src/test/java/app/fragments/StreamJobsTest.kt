/*
 * Robolectric end-to-end tests run the app's stream, swipe deck, filter and city or nearby screens
 * against a BackendServer that is started and seeded before each test. Max signs in first. The
 * tests then act on the screens and poll until the lists shown, or the state the backend reports,
 * match. waitFor drives every asynchronous step: it keeps draining the main looper, so callbacks
 * posted there are delivered. The server lives in a lateinit field that login() assigns and stop()
 * shuts down after each test.
 */
package app.fragments

import android.Manifest
import android.app.Dialog
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.auth.ConnectType
import app.core.App
import app.repo.ResultCallback
import app.repo.SplashLoader
import app.repo.UserRepository
import app.resids.ViewIds
import backend.BackendServer
import com.alvira.datingapp.CityGeocoder
import com.alvira.datingapp.R
import com.alvira.datingapp.network.request.ConnectReq
import com.alvira.datingapp.storage.model.Client
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.views.CityOrRadiusActivity
import com.alvira.datingapp.views.FilterActivity
import com.alvira.datingapp.views.SwipeFragment
import com.alvira.datingapp.widgets.DragLayout
import com.alvira.datingapp.widgets.IntegerRangeSeekBar
import com.google.gson.JsonParser
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StreamJobsTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * A fresh backend with Anna (30, Berlin), Dora (25) and Carla (46) from Hamburg, Tom (34,
     * Berlin) and Ulf (56, Hamburg); Max (Berlin) signs in through the app's device registration
     * and login.
     */
    @Before
    fun login() {
        // The server must exist before the seeding calls and before stop() runs, which reads the
        // same field.
        server = BackendServer.start()
        server.seed("dora@example.com", "x", "Dora", 1, "2001-05-05", "Hamburg")
        server.seed("carla@example.com", "x", "Carla", 1, "1980-01-01", "Hamburg")
        server.seed("tom@example.com", "x", "Tom", 2, "1992-02-02", "Berlin")
        server.seed("ulf@example.com", "x", "Ulf", 2, "1970-03-03", "Hamburg")
        server.seed("max@example.com", "secret3", "Max", 2, "1994-01-01", "Berlin")
        // The server's address goes into the backend.url property before the client loader and the
        // login run.
        System.setProperty("backend.url", server.baseUrl())
        var user: User? = null
        // The login request is built only inside the client callback, so it goes out after the
        // client load has delivered its Client.
        SplashLoader(context).loadClient(object : ResultCallback<Client>() {
            override fun onReceive(result: Client) {
                val login = ConnectReq(context, ConnectType.LOGIN).apply { setCredentials("max@example.com", "secret3") }
                UserRepository(context).connect(login, object : ResultCallback<User>() {
                    override fun onReceive(result: User) { user = result }
                })
            }
        })
        // user is set from a callback, and that callback is delivered only while waitFor idles the
        // main looper.
        waitFor { user != null }
    }

    private fun waitFor(condition: () -> Boolean) {
        // The condition is checked before the deadline, so one that already holds returns at once.
        // After 10 s of polling, check throws IllegalStateException with "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            // Each round sleeps 10 ms and then runs what background work has posted to the main
            // looper.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun host(fragment: Fragment): AppCompatActivity {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before setup() creates the activity, so its views inflate with the
        // app's style.
        controller.get().setTheme(R.style.AppTheme)
        val activity = controller.setup().get()
        // commitNow attaches the fragment and creates its view before this returns.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return activity
    }

    /** First names on a list's cards, top to bottom (laid out tall enough for all). */
    private fun names(list: RecyclerView): List<String> {
        // An exact 320 by 20 000 px measure and layout lets the RecyclerView bind every card, not
        // only those a phone screen would show. mapNotNull skips children without a name view, and
        // each name is the text before the first comma.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20_000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 320, 20_000)
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(ViewIds.compact_card_name)?.text?.split(",")?.get(0) }
    }

    /** The stream's list takes a generated id: it is the first child beside the empty view. */
    private fun streamNames(activity: AppCompatActivity) =
        names((activity.findViewById<View>(ViewIds.emptyView).parent as ViewGroup).getChildAt(0) as RecyclerView)

    private fun touch(view: View, action: Int, x: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, view.height / 2f, 0))

    /** The relation state of a person, by name, as the signed-in user sees it at the backend. */
    private fun stateAtBackend(name: String): String {
        // The query is moved behind a '/' in place of '?', the form the backend is called in. The
        // limit of 50 covers every seeded person. The clientHash and user id come from the app's
        // own state, so the backend answers as Max.
        val url = HttpUrl.parse(server.baseUrl() + "/stream/getTopUsers")!!.newBuilder()
            .addQueryParameter("limit", "50")
            .addQueryParameter("clientHash", App.from(context).settings.clientHash)
            .addQueryParameter("userId", UserRepository(context).getCurrentUser()!!.id)
            .build().toString().replace("?", "/")
        // use closes the response once its body is read.
        val people = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use {
            JsonParser.parseString(it.body()!!.string()).asJsonObject.getAsJsonObject("d").getAsJsonArray("content")
        }
        // first throws NoSuchElementException if nobody of that name is returned.
        return people.map { it.asJsonObject }.first { it["name"].asString == name }["state"].asString
    }

    @Test
    fun streamShowsWhomTheFilterAdmitsAndReloadsWithTheChangedFilter() {
        val activity = host(StreamFragment())
        // Women of 18 to 40, nearest to Berlin first
        waitFor { streamNames(activity) == listOf("Anna", "Dora") }

        // While online, the fab starts FilterActivity. The test builds that activity from the
        // intent the host recorded.
        activity.findViewById<View>(ViewIds.mainFab).performClick()
        val filter = Robolectric.buildActivity(FilterActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val ageBar = filter.findViewById<IntegerRangeSeekBar>(ViewIds.ageRangeBar)
        // The filter wires its gender buttons only after it is ready, so clicks made before that
        // would be lost.
        waitFor { filter.findViewById<View>(ViewIds.maleButton).hasOnClickListeners() }
        // The upper thumb dragged to the end of the bar: up to 80
        touch(ageBar, MotionEvent.ACTION_DOWN, ageBar.width - 1f)
        touch(ageBar, MotionEvent.ACTION_UP, ageBar.width.toFloat())
        filter.findViewById<View>(ViewIds.maleButton).performClick()
        val city = filter.findViewById<AutoCompleteTextView>(ViewIds.cityInput)
        city.setText("Ham")
        // Advancing the main looper 300 ms lets work delayed by the typing run; the test then
        // waits for suggestions to appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        waitFor { city.adapter.count > 0 }
        // Picks the first suggestion directly, with null parent and view.
        city.onItemClickListener.onItemClick(null, null, 0, 0)
        // Leaving the filter is what makes the stream reload with the changed choice.
        filter.onBackPressed()

        // Men of 18 to 80, nearest to Hamburg first
        waitFor { streamNames(activity) == listOf("Ulf", "Tom") }
    }

    @Test
    fun offlineTheFilterOpensAsADialogWhoseChoiceReloadsTheStream() {
        // The offline path shows a dialog instead of FilterActivity.
        val activity = host(StreamFragment())
        waitFor { streamNames(activity) == listOf("Anna", "Dora") }

        val dialog = openFilterDialog(activity)
        // The dialog opens with the stream's current age range.
        assertEquals("Aged 18 to 40", dialog.findViewById<TextView>(ViewIds.ageLabel).text.toString())
        dialog.findViewById<View>(ViewIds.maleRadio).performClick()
        dialog.findViewById<View>(ViewIds.applyButton).performClick()

        // Men of 18 to 40
        waitFor { streamNames(activity) == listOf("Tom") }
    }

    /** Opens the filter as the dialog it is offline. */
    private fun openFilterDialog(activity: AppCompatActivity): Dialog {
        // The fab chooses dialog or activity at the moment of the click. Network info is therefore
        // removed just for the click and then put back, so later requests still go out.
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        connectivity.setActiveNetworkInfo(null)
        activity.findViewById<View>(ViewIds.mainFab).performClick()
        connectivity.setActiveNetworkInfo(network)
        // Returns the dialog most recently shown under Robolectric.
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun aFullPageAfterAShortOneLetsTheStreamLoadTheNextPage() {
        // 22 more Berlin men born in 1990 fall inside 18 to 40.
        repeat(22) { server.seed("man$it@example.com", "x", "Man$it", 2, "1990-01-01", "Berlin") }
        val activity = host(StreamFragment())
        // The first load is a short page of 2. The refilter then returns a full page of 20, and
        // the stream must still fetch the remaining 3.
        waitFor { streamNames(activity) == listOf("Anna", "Dora") }
        val dialog = openFilterDialog(activity)
        dialog.findViewById<View>(ViewIds.maleRadio).performClick()
        dialog.findViewById<View>(ViewIds.applyButton).performClick()
        // Men of 18 to 40: Tom and the 22, a full page of 20 and then the rest
        waitFor { streamNames(activity).size == 23 }
    }

    @Test
    fun aStreamWhoseFilterDialogWasClosedLeavesTheEventBusWhenItGoes() {
        val fragment = StreamFragment()
        val activity = host(fragment)
        waitFor { streamNames(activity) == listOf("Anna", "Dora") }
        // Cancelling the dialog rather than applying it covers the path in which no choice is
        // made.
        openFilterDialog(activity).cancel()
        shadowOf(Looper.getMainLooper()).idle()
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        // After removal the fragment must not stay registered on the default EventBus, which would
        // keep it reachable and sent events.
        assertFalse(EventBus.getDefault().isRegistered(fragment))
    }

    @Test
    fun streamFillsAndWiresItsNewViewWhenItComesBackFromTheBackStack() {
        val activity = host(StreamFragment())
        waitFor { streamNames(activity) == listOf("Anna", "Dora") }
        val fragments = activity.supportFragmentManager
        // Replacing the stream with an empty fragment on the back stack destroys its view; popping
        // creates a new one.
        fragments.beginTransaction().replace(android.R.id.content, Fragment()).addToBackStack(null).commit()
        fragments.executePendingTransactions()
        fragments.popBackStackImmediate()
        // The new view has to be refilled.
        waitFor { streamNames(activity) == listOf("Anna", "Dora") }
        activity.findViewById<View>(ViewIds.mainFab).performClick()
        // The fab must also be wired again on the new view; online it starts FilterActivity.
        assertEquals(FilterActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
    }

    @Test
    fun swipeRightLikesAndSwipeLeftDislikes() {
        val activity = host(SwipeFragment())
        val deck = activity.findViewById<DragLayout>(ViewIds.DRAG_LAYOUT)
        // The deck's last child is drawn on top, so it is the card shown.
        fun topCard() = deck.getChildAt(deck.childCount - 1)
        waitFor { deck.childCount > 0 }
        assertEquals("Anna", topCard().findViewById<TextView>(ViewIds.mini_card_name).text.split(",")[0])

        // The right button likes the top card. Advancing the looper 1 s runs delayed work, and the
        // test then waits until the backend reports the relation.
        topCard().findViewById<View>(ViewIds.cardRightButton).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Either state is accepted for a like.
        waitFor { stateAtBackend("Anna") in setOf("LIKED", "MATCHED") }

        // After Anna's card leaves, Dora is on top.
        assertEquals("Dora", topCard().findViewById<TextView>(ViewIds.mini_card_name).text.split(",")[0])
        topCard().findViewById<View>(ViewIds.cardLeftButton).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The left button must end as a dislike at the backend.
        waitFor { stateAtBackend("Dora") == "DISLIKED" }
    }

    @Test
    @Config(shadows = [CityGeocoder::class])
    fun mapTapAndLocateMeFillTheNearestKnownCity() {
        // FilterActivity runs here without a stream, straight from a default intent.
        val filter = Robolectric.buildActivity(FilterActivity::class.java).setup().get()
        val city = filter.findViewById<AutoCompleteTextView>(ViewIds.cityInput)
        val map = filter.findViewById<View>(ViewIds.mapView)
        // Taps made before the location button is wired would be missed.
        waitFor { filter.findViewById<View>(ViewIds.locationButton).hasOnClickListeners() }
        // The map shows the filter's Berlin
        touch(map, MotionEvent.ACTION_UP, map.width / 2f)
        waitFor { city.text.toString() == "Berlin" }

        // Location permission is granted before the button is pressed; without it the location
        // step would not proceed.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // A fix nearer Hamburg than Berlin must fill in Hamburg.
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 53.9; longitude = 10.6; time = System.currentTimeMillis()
        })
        filter.findViewById<View>(ViewIds.locationButton).performClick()
        waitFor { city.text.toString() == "Hamburg" }
    }

    /**
     * Assigned by login() before each test and stopped by stop() after it.
     */
    private lateinit var server: BackendServer

    @After
    fun stop() = server.stop()

    @Test
    fun cityAndNearbyListsShowThePeopleOfTheCityOrAround() {
        // A plain launcher activity records the intents that CityOrRadiusActivity's start helpers
        // send.
        val launcher = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Lists the people of Hamburg. The names are sorted because the order is not part of the
        // check.
        CityOrRadiusActivity.start(launcher, "Hamburg", "DE", false)
        val city = Robolectric.buildActivity(CityOrRadiusActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        waitFor { names(city.findViewById(ViewIds.recyclerView)).sorted() == listOf("Carla", "Dora", "Ulf") }

        // Without a city: within 100 km of Max's last stream position, Berlin
        CityOrRadiusActivity.startOnline(launcher, false)
        val nearby = Robolectric.buildActivity(CityOrRadiusActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        // Anna and Tom are the seeded Berlin people other than Max.
        waitFor { names(nearby.findViewById(ViewIds.recyclerView)).sorted() == listOf("Anna", "Tom") }
    }
}
