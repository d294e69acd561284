/*
 * Drives the coin shop screen in Robolectric against one in-process BackendServer, which the
 * companion starts for the whole class and publishes under the backend.url system property. Most
 * tests register the device and sign in a fresh account through the app's own repositories. They
 * then open the shop, pump the main looper until the pack list is filled and visible, and compare
 * the rows and the coin count with what the server reports. Purchases are steered through
 * BillingClient.testPurchaseSku, which the @After method clears so one test's purchase does not
 * reach the next. The bonus tests drive BonusManager and BonusViewHolder on plain host activities
 * in the same way.
 */
package com.alvira.datingapp.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.adapters.PackClickListener
import app.adapters.PurchasePackAdapter
import app.auth.ConnectType
import app.cards.BonusManager
import app.cards.BonusViewHolder
import app.repo.ResultCallback
import app.repo.SplashLoader
import app.repo.UserRepository
import backend.BackendServer
import com.alvira.datingapp.R
import com.alvira.datingapp.network.request.ConnectReq
import com.alvira.datingapp.storage.model.BonusInfo
import com.alvira.datingapp.storage.model.Client
import com.alvira.datingapp.storage.model.PurchasePack
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.BonusType
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.ProductDetails
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PurchaseActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Polls condition for up to 10 seconds of real time; once that passes, check() throws
     * IllegalStateException naming what, which fails the test.
     */
    private fun idleUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // idleFor runs queued main-looper work, and the real sleep after it gives the server's
            // HTTP threads time to answer between rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /** A new account (50 coins, younger than a day, so the welcome pack is offered) is signed in. */
    private fun signIn() {
        // The device step comes first: the server's auth() refuses every route apart from
        // registerDevice, getViewSettings and the splash's getTopUsers without a registered
        // clientHash (1105 or 1138).
        var client: Client? = null
        SplashLoader(context).loadClient(object : ResultCallback<Client>() {
            override fun onFirstResult(data: Client) { client = data }
        })
        idleUntil("device") { client != null }
        // nanoTime keeps each e-mail unique across the class's shared server; seed does not reject
        // a taken address, and login by ident returns the first account that matches, so a
        // repeated e-mail could sign in an older account with a different balance.
        val email = "p${System.nanoTime()}@example.com"
        // seed stores the MD5 hex of the password, and connect compares that string
        // case-insensitively with the password it receives, so login succeeds only if ConnectReq
        // sends the matching hash.
        server.seed(email, "secret2", "Ben", 2, "1990-01-02", "Berlin")
        var user: User? = null
        UserRepository(context).connect(ConnectReq(context, ConnectType.LOGIN).apply { setCredentials(email, "secret2") },
            object : ResultCallback<User>() {
                override fun onFirstResult(data: User) { user = data }
            })
        idleUntil("login") { user != null }
    }

    /**
     * Reads the balance from the server rather than from the screen, so a test can tell a credit
     * the backend recorded from one that only the UI shows.
     */
    private fun backendCoins(): Int {
        var user: User? = null
        UserRepository(context).fetchCurrentUser(object : ResultCallback<User>() {
            override fun onFirstResult(data: User) { user = data }
        })
        idleUntil("user") { user != null }
        return user!!.coinsCount
    }

    /**
     * packs is the number of rows to wait for. A fresh account without a sku gets 4, because
     * purchaseInfo leaves the welcome pack out unless that sku was asked for.
     */
    private fun open(intent: Intent, packs: Int): Activity {
        val a = Robolectric.buildActivity(PurchaseActivity::class.java, intent).setup().get()
        idleUntil("packs") { list(a).adapter?.itemCount == packs && list(a).visibility == View.VISIBLE }
        return a
    }

    private fun list(a: Activity) = a.findViewById<RecyclerView>(R.id.purchase_list)
    private fun coins(a: Activity) = a.findViewById<TextView>(R.id.purchase_coins).text.toString()

    /** The pack rows as laid out on a phone screen. */
    private fun rows(a: Activity): List<View> {
        val list = list(a)
        // RecyclerView creates its row views only during layout, so the list is first measured and
        // laid out at 1080×1920; getChildAt then returns the rows that fit on that screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    private fun buy(a: Activity, coinsText: String) {
        // first() throws NoSuchElementException if no row's coins label starts with the text, and
        // startsWith allows more text after the number.
        rows(a).first { text(it, R.id.coins).startsWith(coinsText) }.performClick()
    }

    @After
    fun clearPurchase() {
        BillingClient.testPurchaseSku = null
    }

    @Test
    fun packsAreListedWithTheirStorePrices() {
        signIn()
        val a = open(PurchaseActivity.createIntent(context), 4)
        // 50 is START_COINS, the balance every new account starts with.
        assertEquals("50", coins(a))
        // The four non-welcome packs in PACKS order: 100, 300, 700 and 1600 coins.
        assertEquals(listOf("1.99 EUR", "4.99 EUR", "9.99 EUR", "19.99 EUR"), rows(a).map { text(it, R.id.price) })
        // coins_300 is the backend's highlighted pack
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE, View.GONE), rows(a).map { it.findViewById<View>(R.id.infoBadge).visibility })
    }

    @Test
    fun purchaseAttemptEndsUnpaidWithoutCoins() {
        signIn()
        val a = open(PurchaseActivity.createIntent(context), 4)
        // No testPurchaseSku is set, so the billing flow is expected to end without a paid
        // purchase.
        buy(a, "100")
        idleUntil("flow end") { list(a).visibility == View.VISIBLE }
        assertEquals("50", coins(a))
        // The server credits only tokens registered through markPaid, so the balance must stay 50
        // both on the screen and on the backend.
        assertEquals(50, backendCoins())
        // Neither the flow's start nor its end is an error
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun purchaseSetByTheTestCreditsThePackAndBackReturnsTheCoins() {
        signIn()
        val a = open(PurchaseActivity.createIntent(context), 4)
        // Set after open() so the pack list loads as usual; the next billing flow is then expected
        // to return a purchase of coins_100.
        BillingClient.testPurchaseSku = "coins_100"
        buy(a, "100")
        // 50 start coins plus the 100-coin pack gives 150.
        idleUntil("credited coins") { coins(a) == "150" }
        assertEquals(150, backendCoins())
        a.onBackPressed()
        // The coins extra of the result intent carries the new balance; the default of 0 makes a
        // missing extra fail the check.
        assertEquals(150, shadowOf(a).resultIntent.getIntExtra("coins", 0))
    }

    @Test
    fun instantPurchaseBuysTheGivenSkuAtOnce() {
        signIn()
        // Set before the shop is built, because startWithSku begins the purchase as soon as the
        // screen opens.
        BillingClient.testPurchaseSku = "coins_welcome"
        // The app starts it from a screen (the bonus card's activity), not from the application
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        PurchaseActivity.startWithSku(host, "coins_welcome")
        // Robolectric only records the started intent, so the test builds the shop from that
        // intent itself.
        val intent = shadowOf(host).nextStartedActivity
        val a = Robolectric.buildActivity(PurchaseActivity::class.java, intent).setup().get()
        // coins_welcome adds 300 coins, so 50 + 300 = 350. pack() accepts that sku only while the
        // account is less than a day old.
        idleUntil("credited coins") { coins(a) == "350" }
        assertEquals(350, backendCoins())
    }

    @Test
    fun purchaseLeftUnconsumedIsCreditedWhenTheShopResumes() {
        signIn()
        // Bought on the device, but the app never reached the backend with it
        val play = BillingClient.newBuilder(context).setListener { _, _ -> }.build()
        play.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {}
            override fun onBillingServiceDisconnected() {}
        })
        var details: ProductDetails? = null
        val product = QueryProductDetailsParams.Product.newBuilder().setProductId("coins_300").setProductType("inapp").build()
        // The callback must have run before details!! is read below; the test relies on the query
        // answering before launchBillingFlow is called.
        play.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()) { _, list -> details = list[0] }
        BillingClient.testPurchaseSku = "coins_300"
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        play.launchBillingFlow(host, BillingFlowParams.newBuilder().setProductDetailsParamsList(
            listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details!!).build())).build())
        // Still 50: the purchase so far exists only on the billing side.
        assertEquals(50, backendCoins())
        open(PurchaseActivity.createIntent(context), 4)
        // Opening the shop is expected to find the unconsumed purchase and credit it, giving 50 +
        // 300 = 350. The check polls the server, which is where the credit is stored.
        idleUntil("credited coins") { backendCoins() == 350 }
    }

    @Test
    fun welcomeOfferIsStoredWithItsPackAndShown() {
        signIn()
        val a = open(PurchaseActivity.createIntent(context), 4)
        // For an account younger than a day, with the default offer welcome, adInfo returns that
        // offer, the seconds left and the coins_welcome sku.
        BonusManager(a).loadAndShow()
        // Waits for both the stored bonus and a shown dialog, because the two may finish at
        // different times.
        idleUntil("bonus") { BonusManager.loadBonus(context) != null && ShadowDialog.getLatestDialog() != null }
        val bonus = BonusManager.loadBonus(context)!!
        assertEquals(BonusType.SPECIAL_PACKAGE, bonus.type)
        assertEquals("coins_welcome", bonus.sku)
        assertEquals(300, bonus.pack!!.coins)
        // 300 coins where the default pack gives 100 for the price
        assertEquals("200% more coins", bonus.title)
    }

    @Test
    fun footballOfferChosenForTheRunShowsTheMatchResult() {
        // adInfo reads offer on each call, so setting it before sign-in shows this account the
        // football offer. It is set back to welcome below because every test in the class shares
        // the server.
        server.offer = "football"
        signIn()
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        BonusManager(a).loadAndShow()
        // A dialog counts as the match view once it contains a home_score view.
        idleUntil("match result") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.home_score) != null }
        server.offer = "welcome"
        // The expected text is fixed, whatever random goals match() picked.
        assertEquals("Your tip scored 200%\n.", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.text).text.toString())
    }

    @Test
    fun bonusCardCountsDownAndOpensTheShopOnItsSku() {
        // No sign-in: the card binds only the BonusInfo it is given.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val card = host.layoutInflater.inflate(R.layout.row_feed_bonus, null)
        BonusViewHolder(host, card).bind(BonusInfo().apply {
            title = "Double Coins"
            sku = "coins_welcome"
            // Half a second of slack: bind() reads the clock again, and the label shows whole seconds
            endMillis = System.currentTimeMillis() + 90_500
        })
        // The title is expected to be split onto two lines at the space.
        assertEquals("Double\nCoins", text(card, R.id.bonusTitle))
        assertEquals("Offer ends in\n00:01:30", text(card, R.id.bonusTimer))
        // Running 30.5 s of main-looper time is expected to lower the label from 00:01:30 to
        // 00:01:00, since 90.5 − 30.5 = 60 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30_500))
        assertEquals("Offer ends in\n00:01:00", text(card, R.id.bonusTimer))
        card.performClick()
        val started = shadowOf(host).nextStartedActivity
        assertEquals(PurchaseActivity::class.java.name, started.component!!.className)
        // The card passes its sku to the shop under the sku extra, the same extra that
        // startWithSku uses.
        assertEquals("coins_welcome", started.getStringExtra("sku"))
    }

    @Test
    fun packAdapterTakesAnEmptyList() {
        val listener = object : PackClickListener {
            override fun onPackClicked(pack: PurchasePack) {}
        }
        // An empty pack list must give zero rows and must not throw.
        assertEquals(0, PurchasePackAdapter(Robolectric.buildActivity(Activity::class.java).setup().get(), emptyList(), listener, false).itemCount)
    }

    companion object {
        lateinit var server: BackendServer

        @JvmStatic @BeforeClass
        fun start() {
            // start() binds a free loopback port and seeds the Anna account, and the property then
            // points the app's requests at this server.
            server = BackendServer.start()
            System.setProperty("backend.url", server.baseUrl())
        }

        @JvmStatic @AfterClass
        fun stop() = server.stop()
    }
}
