/*
 * Runs the prize game, item activation, match, rating and e-mail dialogs end to end against a
 * local backend server. The companion starts that server once for the class and puts its URL in
 * the backend.url property. Each test signs in a newly seeded account and drives a dialog by
 * touches, clicks or key events. waitFor polls between steps, advancing the main looper's clock so
 * animations, timers and network callbacks can finish. spin predicts the coins and free spins each
 * spin must leave, and assertBalance compares them with what the dialog shows.
 */
package app.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.core.App
import app.enums2.GameType
import app.dialogs.ConnectionUtils
import app.dialogs.DialogUtils
import app.dialogs.LegalTextHelper
import app.repo.GameRepository
import app.repo.RelationRepository
import app.repo.ResultCallback
import app.repo.SplashLoader
import app.repo.UserRepository
import backend.BackendServer
import com.alvira.datingapp.R
import com.alvira.datingapp.login
import com.alvira.datingapp.network.response.model.GameData
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.RelationState
import com.alvira.datingapp.storage.model.enums.ShopItemType
import com.alvira.datingapp.views.WebViewActivity
import com.alvira.datingapp.widgets.AnimatedImageView
import com.alvira.datingapp.widgets.NetworkImage
import com.alvira.datingapp.widgets.SlideLayout
import com.alvira.datingapp.widgets.SlotMachine
import com.alvira.datingapp.widgets.Wheel
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import reward.RewardType
import web.LegalDocument
import java.time.Duration

/** Prize games, item activation, the match, rating and e-mail dialogs against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class PrizeGameDialogTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** Runs the main looper (its clock too, for animations and timers) until [condition] holds. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        // The deadline is 20 seconds of wall-clock time, not looper time. Each pass moves the
        // looper's clock 100 ms ahead.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The short sleep gives work on other threads, such as network calls, time to post
            // results to the main looper.
            Thread.sleep(5)
        }
    }

    /**
     * Delegates to the shared login helper and passes waitFor, so it waits the same way.
     */
    private fun login(email: String, password: String) = login(context, email, password, ::waitFor)

    private fun saveImage(url: String) {
        var saved = false
        UserRepository(context).saveImages(arrayListOf(url), object : ResultCallback<List<String>>() {
            override fun onFirstResult(data: List<String>) { saved = true }
        })
        // saveImages answers through the callback, and the flag set there ends the wait.
        waitFor("image") { saved }
    }

    /** Signs in a new account (50 coins, one free spin per game) and returns the seeded Anna. */
    private fun signIn(): User {
        // The fixed account logs in first so its image can be saved. Then a unique e-mail is
        // seeded and logged in, so every test plays with a new account.
        val anna = login("anna@example.com", "secret1")
        saveImage("http://img.test/anna.jpg")
        val email = "u${System.nanoTime()}@example.com"
        server.seed(email, "secret2", "Ben", 2, "1990-01-02", "Berlin")
        login(email, "secret2")
        saveImage("http://img.test/ben.jpg")
        return anna
    }

    private fun host(): Activity =
        Robolectric.buildActivity(AppCompatActivity::class.java).also { it.get().setTheme(R.style.AppTheme) }.setup().get()

    private fun text(d: Dialog, id: Int) = d.findViewById<TextView>(id).text.toString()

    private fun openGame(game: GameType): Dialog {
        // The game goes into the server's view settings as a lowercase name. Loading them and
        // waiting until App reports that game makes the dialog open it.
        server.viewSettings.addProperty("game", game.name.lowercase())
        SplashLoader(context).load()
        waitFor("view settings") { App.from(context).viewSettings.game == game }
        val d = PrizeGameDialog(host())
        d.show()
        // The game counts as loaded once its price text is filled in.
        waitFor("game") { text(d, R.id.priceText).isNotEmpty() }
        return d
    }

    /** The coins and free spins a spin leaves: a free spin or 20 coins paid, then the win added. */
    private fun spin(d: Dialog, start: () -> Unit): Pair<Int, Int> {
        val coins = text(d, R.id.coinsText).toInt()
        val free = text(d, R.id.freeCountText).toInt()
        // Both win texts are cleared first so the wait below only sees this spin's result.
        d.findViewById<TextView>(R.id.slotWinText).text = ""
        d.findViewById<TextView>(R.id.freeGameText).text = ""
        start()
        waitFor("win") { text(d, R.id.slotWinText).isNotEmpty() || text(d, R.id.freeGameText).isNotEmpty() }
        // A win shows as "+n". An empty or unparsable text counts as 0.
        val wonCoins = text(d, R.id.slotWinText).removePrefix("+").toIntOrNull() ?: 0
        val wonFree = text(d, R.id.freeGameText).removePrefix("+").toIntOrNull() ?: 0
        // Example: 50 coins and 1 free spin with a win of "+10" coins gives (60, 0). With no free
        // spin left, 50 coins and no win give (30, 0).
        return if (free > 0) Pair(coins + wonCoins, free - 1 + wonFree) else Pair(coins - 20 + wonCoins, wonFree)
    }

    private fun tap(d: Dialog) {
        val wheel = d.findViewById<Wheel>(R.id.wheel)
        // Touches only work on a laid-out wheel. The tap goes to its centre.
        waitFor("wheel layout") { wheel.width > 0 }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, wheel.width / 2f, wheel.height / 2f, 0))
    }

    private fun slide(d: Dialog) {
        val slide = d.findViewById<SlideLayout>(R.id.slideLayout)
        waitFor("slide layout") { slide.width > 0 }
        // Drags from x = 10 to 80% of the width and releases there; the test expects this to start
        // the slot machine.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to slide.width * .8f, MotionEvent.ACTION_UP to slide.width * .8f))
            slide.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, slide.height / 2f, 0))
    }

    private fun assertBalance(d: Dialog, expected: Pair<Int, Int>) {
        assertEquals(expected.first.toString(), text(d, R.id.coinsText))
        assertEquals(expected.second.toString(), text(d, R.id.freeCountText))
    }

    @Test
    fun wheelSpinsShowTheServersWinAndChargeCoinsOnceTheFreeSpinIsUsed() {
        signIn()
        val d = openGame(GameType.WHEEL)
        assertEquals("50", text(d, R.id.coinsText))
        assertEquals("1", text(d, R.id.freeCountText))
        // Free spins first (a win may add some), then one that costs coins
        var spins = 0
        // Spins until no free spin is left. Wins can add free spins, so the loop also stops after
        // at most 20 spins.
        do {
            assertBalance(d, spin(d) { tap(d) })
        } while (text(d, R.id.freeCountText) != "0" && ++spins < 20)
        // If the loop ended with no free spin left, this spin must cost 20 coins.
        assertBalance(d, spin(d) { tap(d) })
        // The wheel names the win too, a word a line
        assertTrue(text(d, R.id.winText).contains("\n"))
    }

    @Test
    fun slotMachineSlideShowsTheServersWinOnEveryReel() {
        signIn()
        var game: GameData? = null
        // The game's items and image IDs are fetched separately, so the reel images can be matched
        // to the win.
        GameRepository(context).fetchGame(GameType.SLOT3, object : ResultCallback<GameData>() {
            override fun onFirstResult(data: GameData) { game = data }
        })
        waitFor("game data") { game != null }
        val d = openGame(GameType.SLOT3)
        assertEquals(View.GONE, d.findViewById<View>(R.id.wheel).visibility)
        assertBalance(d, spin(d) { slide(d) })
        val free = text(d, R.id.freeGameText).isNotEmpty()
        val amount = (if (free) text(d, R.id.freeGameText) else text(d, R.id.slotWinText)).removePrefix("+").toInt()
        // The win is looked up in the item list by reward type and amount. Its index picks the
        // image every reel must show.
        val index = game!!.items.indexOfFirst { (it.type == RewardType.FREE_GAME) == free && it.amount == amount }
        val slots = d.findViewById<SlotMachine>(R.id.slotMachine)
        for (i in 0..2) {
            // Each reel must be laid out, and its first child's drawable must come from that
            // image's resource ID.
            assertTrue(slots.getChildAt(i).width > 0)
            val image = (slots.getChildAt(i) as AnimatedImageView).getChildAt(0) as ImageView
            assertEquals(game!!.imageIds[index], shadowOf(image.drawable).createdFromResId)
        }
    }

    @Test
    fun tapsBeforeTheAnswerRequestOneSpin() {
        signIn()
        val d = openGame(GameType.WHEEL)
        // Both taps come before the answer: only the free spin is used, no coins are paid
        assertBalance(d, spin(d) { tap(d); tap(d) })
    }

    @Test
    fun activatedItemShowsItsCountdown() {
        signIn()
        ActivateItemDialog.show(host(), ShopItemType.GHOST)
        waitFor("item dialog") { ShadowDialog.getLatestDialog() is ActivateItemDialog }
        val d = ShadowDialog.getLatestDialog()
        assertEquals("50", text(d, R.id.txt_price))
        val button = d.findViewById<TextView>(R.id.btn_activate)
        button.performClick()
        // Activation disables the button, which then shows the time left.
        waitFor("activation") { !button.isEnabled }
        // One hour of ghost: the button counts it down
        assertTrue(text(d, R.id.btn_activate), Regex("(00:59|01:00):\\d\\d").matches(text(d, R.id.btn_activate)))
        val before = text(d, R.id.btn_activate)
        // The text must change as the looper's clock advances, so the countdown is running.
        waitFor("tick") { text(d, R.id.btn_activate) != before }
    }

    @Test
    fun tooFewCoinsForAnItemOpenTheShop() {
        signIn()
        val a = host()
        ActivateItemDialog.show(a, ShopItemType.BOOSTER)
        waitFor("item dialog") { ShadowDialog.getLatestDialog() is ActivateItemDialog }
        // The booster costs 60 of the 50 coins
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_activate).performClick()
        // The shop opens as an activity started from the host, so the wait polls until one is
        // queued.
        waitFor("shop") { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals("com.alvira.datingapp.views.PurchaseActivity", shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun mutualLikeShowsMatchDialogWithEachUsersPicture() {
        val anna = signIn()
        // the push token goes to the backend as the splash sends it
        ConnectionUtils.requestId(context, object : ConnectionUtils.Listener {
            override fun onFailure() {}
            // The received ID is handed on as the device ID. The wait below then checks
            // settings.tokenSent.
            override fun onSuccess(id: String, changed: Boolean) = SplashLoader(context).updateDeviceId(id)
        })
        waitFor("push token") { App.from(context).settings.tokenSent }
        Robolectric.buildActivity(WebViewActivity::class.java,
            android.content.Intent(context, WebViewActivity::class.java).putExtra("link", LegalDocument.ABOUT.name)).setup()
        // Anna liked every new account: Ben's like is a match, which the backend pushes
        RelationRepository(context).createRelation(RelationState.LIKE, anna)
        waitFor("match dialog") { ShadowDialog.getLatestDialog() is MatchDialog }
        val d = ShadowDialog.getLatestDialog()
        // The signed-in account's saved image goes in iv_user_mine and the liked account's image
        // in iv_user_foreign.
        assertEquals("http://img.test/ben.jpg", d.findViewById<NetworkImage>(R.id.iv_user_mine).url)
        assertEquals("http://img.test/anna.jpg", d.findViewById<NetworkImage>(R.id.iv_user_foreign).url)
        // The #USER# placeholder must be replaced in the congratulation text.
        assertFalse(text(d, R.id.tv_congratulations).contains("#USER#"))
    }

    @Test
    fun ratingIsStoredSentAndFourStarsOpenTheStore() {
        signIn()
        val a = host()
        DialogUtils.showRating(a)
        val d = ShadowDialog.getLatestDialog()
        val bar = d.findViewById<RatingBar>(R.id.ratingBar)
        // the user's own stars: the rate button does nothing before them
        d.findViewById<View>(R.id.rate).performClick()
        // With no stars set, the click leaves the dialog open.
        assertTrue(d.isShowing)
        // Each D-pad right press raises the rating until it reaches at least 4.
        while (bar.rating < 4f) bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        d.findViewById<View>(R.id.rate).performClick()
        assertFalse(d.isShowing)
        assertEquals(4, App.from(context).settings().rating)
        // The rating is stored locally at once, but the server's copy arrives later, so it is
        // polled.
        waitFor("rating sent") { server.rating(UserRepository(context).getCurrentUser()!!.id) == 4 }
        // Four stars then open the store's details page for this package.
        assertEquals("market://details?id=" + context.packageName, shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun emailVerifyDialogResendsTheMailOnceAndChangesTheAddress() {
        signIn()
        val me = UserRepository(context).getCurrentUser()!!
        DialogUtils.showEmailVerifyDialog(host(), null)
        val d = ShadowDialog.getLatestDialog()
        val resend = d.findViewById<View>(R.id.verify_resend_button)
        resend.performClick()
        resend.performClick()
        // Two clicks send only one mail, and the button stays disabled afterwards.
        waitFor("mail sent") { server.mailsSent(me.id) == 1 }
        assertFalse(resend.isEnabled)
        val email = "new${System.nanoTime()}@example.com"
        d.findViewById<EditText>(R.id.verify_email_input).setText(email)
        d.findViewById<View>(R.id.verify_change_button).performClick()
        // The success view appears once the change is done, and the current user then holds the
        // new address.
        waitFor("e-mail changed") { d.findViewById<View>(R.id.verify_change_success).visibility == View.VISIBLE }
        assertEquals(email, UserRepository(context).getCurrentUser()!!.email)
    }

    @Test
    fun containerDialogIsMadeAgainWhenItsActivityIs() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).also { it.get().setTheme(R.style.AppTheme) }.setup()
        // The dialog wraps a plain Fragment. Idling lets the pending fragment transactions run.
        ContainerDialogFragment(Fragment()).show(activity.get().supportFragmentManager, "dialog")
        shadowOf(Looper.getMainLooper()).idle()
        // a rotation: the system makes the dialog again, and the child manager its fragment
        val dialog = activity.recreate().get().supportFragmentManager.findFragmentByTag("dialog") as ContainerDialogFragment
        shadowOf(Looper.getMainLooper()).idle()
        // After recreation, the dialog found by tag holds exactly one child fragment, so nothing
        // is added twice.
        assertEquals(1, dialog.childFragmentManager.fragments.size)
    }

    @Test
    fun coinsTipHighlightsToTheTextsEndAndLeavesATextWithoutCoins() {
        // A percentage starts the highlight, which runs to the text's end: "Get 50% more coins"
        // becomes "Get \n50% more coins\n\n". A text without "coins" is left as it is.
        assertEquals("Get \n50% more coins\n\n", LegalTextHelper.highlightCoins(context, "Get 50% more coins").toString())
        assertEquals("A bonus of 100% today", LegalTextHelper.highlightCoins(context, "A bonus of 100% today").toString())
    }

    companion object {
        /**
         * Shared by all tests in the class, started once before them and stopped after them.
         */
        lateinit var server: BackendServer

        @JvmStatic @BeforeClass
        fun start() {
            server = BackendServer.start()
            // Points backend requests at this server through the backend.url property, which is
            // set before any test runs.
            System.setProperty("backend.url", server.baseUrl())
        }

        @JvmStatic @AfterClass
        fun stop() = server.stop()
    }
}
