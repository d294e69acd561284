/*
 * Runs the coin purchase screen, which shows purchasable packs and starts a payment for the one
 * chosen. The activity acts as the PurchaseView for a PurchaseHelper: onCreate loads the current
 * user, hands it to the helper and asks it for packs, and the helper calls back through showPacks,
 * setLoadingState, onUserChanged and onPurchaseCompleted. A pack click, or a "sku" extra in the
 * launching intent, goes through applyPack to startPayment, which passes the pack and the user's
 * coin count to the helper. On back, the current coin count is returned to the caller as the
 * "coins" result extra.
 */
package com.alvira.datingapp.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.App
import app.cards.BonusManager
import com.alvira.datingapp.network.response.model.PaymentMethod
import com.alvira.datingapp.storage.model.PurchasePack
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.BonusType
import app.adapters.PackClickListener
import app.adapters.PurchasePackAdapter as PurchaseAdapter
import com.alvira.datingapp.widgets.NetworkImage
import app.dialogs.BillingSupport
import app.dialogs.DialogUtils.DialogFactory
import purchase.PurchaseHelper
import purchase.PurchaseView
import app.repo.ResultCallback
import app.repo.UserRepository
import app.resids.LayoutIds
import app.resids.ViewIds

class PurchaseActivity : BasicActivity(), PurchaseView {
    private lateinit var userDataManager: UserRepository
    private lateinit var helper: PurchaseHelper
    private var user: User? = null
    private var loading = false
    /**
     * Set in onCreate before any call to loadPacks and read in showPacks. An empty value means no
     * pack should be bought automatically.
     */
    private lateinit var instantPurchaseSku: String
    /**
     * Pack the next payment is for. It is set by a click, by an instant-purchase SKU match or by
     * the first pack whose viewInfo is "1".
     */
    private var selectedPack: PurchasePack? = null

    // UI elements -----------------------------------------------------------------------------
    private val coinsCountView: TextView by lazy { findViewById(ViewIds.purchase_coins) as TextView }
    private val headerImageView: NetworkImage by lazy { findViewById(ViewIds.purchase_header_image) as NetworkImage }
    private val headerTextView: TextView by lazy { findViewById(ViewIds.purchase_header_text) as TextView }
    private val coinIconView: ImageView by lazy { findViewById(ViewIds.purchase_coin_icon) as ImageView }
    private val packListView: RecyclerView
            by lazy { findViewById(ViewIds.purchase_list) as RecyclerView }
    private val progressBarView: ProgressBar by lazy { findViewById(ViewIds.purchase_progress) as ProgressBar }
    private val toolbarView: Toolbar
            by lazy { findViewById(ViewIds.purchase_toolbar) as Toolbar }

    /**
     * Does nothing when no pack is selected. When billing is unsupported it shows the info dialog
     * instead, but only if the activity is not finishing. A user who has not loaded yet is sent as
     * 0 coins.
     */
    private fun startPayment(paymentMethod: PaymentMethod) {
        val pack = selectedPack
        if (pack == null)
            return
        if (BillingSupport.isSupported(this)) {
            helper.purchase(paymentMethod.type, pack, user?.coinsCount ?: 0)
        } else if (!isFinishing)
            DialogFactory.showInfoDialog(this)
    }

    /**
     * Marks the pack as selected in the adapter, then picks the payment method. With two or more
     * methods the user chooses in a dialog, with one that method is used, and with none a default
     * PaymentMethod() is sent.
     */
    private fun applyPack(pack: PurchasePack, paymentMethods: ArrayList<PaymentMethod>) {
        selectedPack = pack
        (packListView.adapter as PurchaseAdapter).setSelectedPack(pack)

        if (paymentMethods.size > 1) {      // Let the user choose the method
            DialogFactory.showPaymentMethodDialog(this, paymentMethods,
                object : DialogFactory.PaymentMethodListener {
                    override fun onPaymentMethodChosen(paymentMethod: PaymentMethod) =
                        startPayment(paymentMethod)
                }
            )
        } else {                            // Immediately start the payment
            startPayment(if (paymentMethods.size == 1) paymentMethods[0] else PaymentMethod())
        }
    }

    // View implementation ---------------------------------------------------------------------

    override fun onUserChanged(user: User) {
        this.user = user
        coinsCountView.text = user.coinsCount.toString()

        // Keeps the helper's copy of the user in step with what is shown.
        helper.setUser(user)
    }

    override fun onDialogVisibilityChanged(visible: Boolean) {
        setLoadingState(visible)
    }
    /**
     * Clears the instant SKU first, so that the pack reload on the next line does not start the
     * same purchase again. It then shows the new balance, stores it on the user and counts one
     * more purchase in the rating data. After the count is saved, the rate dialog may be offered.
     */
    override fun onPurchaseCompleted(coins: Int) {
        instantPurchaseSku = ""
        helper.loadPacks(instantPurchaseSku)
        BonusManager(this).loadAndShow()
        coinsCountView.text = coins.toString()
        if (user != null) {
            val u = user
            u!!.coinsCount = coins
            userDataManager.storeUser(u)
            val app = App.getInstance(this)
            val settings = app.getRatingData()
            settings.purchases++
            app.saveRatingData()
            if (!isFinishing && app.getRatingData().showDialog(this, true))
                DialogFactory.showRateDialog(this)
        }
    }

    /**
     * Acts only when the state changes. Because loading starts false, a first call with false
     * leaves both views at their layout visibility.
     */
    override fun setLoadingState(isLoading: Boolean) {
        if (isLoading != loading) {
            if (isLoading) {
                progressBarView.visibility = View.VISIBLE
                packListView.visibility = View.GONE
            } else {
                packListView.visibility = View.VISIBLE
                progressBarView.visibility = View.GONE
            }
            loading = isLoading
        }
    }

    override fun showPacks(
        packs: ArrayList<PurchasePack>,
        methods: ArrayList<PaymentMethod>,
        headerImage: String,
        headerText: String,
        headerTextColor: String
    ) {
        // Uses two columns when the view settings ask for a grid, and one otherwise. The same flag
        // is passed to the adapter.
        packListView.layoutManager =
            GridLayoutManager(this, if (viewSettings.purchaseIsGrid()) 2 else 1)
        packListView.adapter = PurchaseAdapter(
            this, packs,
            object : PackClickListener {
                override fun onPackClicked(pack: PurchasePack) = applyPack(pack, methods)

            }, viewSettings.purchaseIsGrid()
        )
        // Instant purchase: the first pack whose sku equals the requested SKU is selected and its
        // payment starts at once. The early return skips the default selection and the header
        // setup, so the header stays hidden as set in onCreate.
        if (!TextUtils.isEmpty(instantPurchaseSku)) {
            val filteredPacks = ArrayList<PurchasePack>()
            for (pack in packs) {
                if (pack.sku == instantPurchaseSku) {
                    filteredPacks.add(pack)
                }
            }
            if (filteredPacks.isNotEmpty()) {
                selectedPack = filteredPacks[0]
                (packListView.adapter as PurchaseAdapter).setSelectedPack(filteredPacks[0])
                applyPack(selectedPack!!, methods)
                return
            }
        }
        // Without an instant purchase, the first pack with viewInfo "1" is preselected. If none
        // matches, nothing is selected.
        val filteredPacks = ArrayList<PurchasePack>()
        for (pack in packs) {
            if (pack.viewInfo == "1") {
                filteredPacks.add(pack)
            }
        }
        if (filteredPacks.isNotEmpty()) {
            selectedPack = filteredPacks[0]
            (packListView.adapter as PurchaseAdapter).setSelectedPack(filteredPacks[0])
        }
        // Setup the header
        if (!TextUtils.isEmpty(headerImage)) {
            headerImageView.visibility = View.VISIBLE
            headerImageView.setImageUrl(headerImage)
        } else {
            // With no header image from the server, a bonus image is shown only if some pack holds
            // more coins than its default. For example, coins 120 against defaultCoins 100
            // qualifies. The image must also be non-empty and the bonus must not be of the
            // email-confirm type.
            val normalPackFound = ArrayList<PurchasePack>()
            for (pack in packs) {
                if (pack.coins > pack.defaultCoins)
                    normalPackFound.add(pack)
            }
            if (normalPackFound.isNotEmpty()) {
                val bonusInfo = BonusManager.loadBonus(this)
                if (bonusInfo != null && bonusInfo.type != BonusType.EMAIL_CONFIRM &&
                    !TextUtils.isEmpty(bonusInfo.image)
                ) {
                    headerImageView.visibility = View.VISIBLE
                    headerImageView.setImageUrl(bonusInfo.image)
                } else {
                    headerImageView.visibility = View.GONE
                }
            } else {
                headerImageView.visibility = View.GONE
            }
        }
        if (!TextUtils.isEmpty(headerText)) {
            headerTextView.visibility = View.VISIBLE
            headerTextView.text = headerText
            if (!TextUtils.isEmpty(headerTextColor)) {
                // Color.parseColor expects forms such as "#RRGGBB" or "#AARRGGBB", or a known
                // colour name.
                headerTextView.setTextColor(Color.parseColor(headerTextColor))
            }
        } else {
            headerTextView.visibility = View.GONE
        }
    }

    override fun hideLoadingDialog() {
        setLoadingState(false)
    }

    // Lifecycle -------------------------------------------------------------------------------

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        val resultIntent = Intent()
        // The caller reads the balance from the "coins" extra. It has no number when the user
        // never loaded.
        resultIntent.putExtra("coins", user?.coinsCount)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflate layout and initialize the UI
        setContentView(LayoutIds.activity_purchase)
        setSupportActionBar(toolbarView)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        val extrasBundle: Bundle? = intent?.extras
        // The key "sku" matches the one written by startWithSku. A missing extra becomes an empty
        // string, which means no instant purchase.
        instantPurchaseSku = extrasBundle?.getString("sku", "") ?: ""

        // Initialize data
        userDataManager = UserRepository(this)
        helper = PurchaseHelper(this, this)


        // Setup UI based on the view customizations
        coinIconView.setImageResource(viewSettings.coinIcon)
        // The header stays hidden until showPacks decides what to show.
        headerImageView.visibility = View.GONE
        headerTextView.visibility = View.GONE

        // Load the current user
        userDataManager.loadCurrentUser(
            object : ResultCallback<User>() {

                // Packs are requested only after the user is known, so that the helper already has
                // the user when it calls back with packs or a purchase.
                override fun onReceive(data: User) {
                    val user = data as User
                    this@PurchaseActivity.user = user
                    coinsCountView.text = user.coinsCount.toString()
                    helper.setUser(user)
                    helper.loadPacks(instantPurchaseSku)
                }
            }
        )
    }

    /**
     * Lifecycle calls are forwarded so the helper can follow the activity's pause and resume.
     */
    override fun onPause() {
        super.onPause()
        helper.onPause()
    }

    override fun onResume() {
        super.onResume()
        helper.onResume()
    }

    companion object LAUNCHER {
        /** Constructs an [Intent] to be launched to start this activity
         */
        fun createIntent(context: Context): Intent = Intent(context, PurchaseActivity::class.java)

        /** Starts this Activity using the given Context
         * @param context calling context
         */
        fun start(context: Context) = context.startActivity(createIntent(context))

        /** Starts this Activity using the given Context and giving the sku to be instantly purchased
         * @param context calling context
         * @param sku product sku
         */
        fun startWithSku(context: Context, sku: String) =
            context.startActivity(createIntent(context).also {
                it.putExtra("sku", sku)
            })

        /**
         * launch and launchWithSku are aliases for start and startWithSku.
         */
        fun launch(context: Context) = start(context)
        fun launchWithSku(context: Context, sku: String) = startWithSku(context, sku)
    }
}
