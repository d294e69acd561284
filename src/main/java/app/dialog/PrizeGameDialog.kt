/*
 * Runs a prize game in a dialog, either a slot machine or a wheel, chosen from the app settings,
 * and the user spins it by tapping the game view or sliding the slide layout. onCreate binds the
 * views, picks gameView, wires both listeners and calls loadGame. loadGame reads the user's coins
 * and free spins and hands the game items to gameView. Each spin goes through spin(), which checks
 * funds, asks GameRepository for the result and tells gameView where to stop. When the view
 * reports the won item, refreshUi and showWin update the counters and start confetti; coins,
 * freeCount and shopItem are shared by all these callbacks.
 */
package app.dialog

import app.core.App
import app.dialogs.AnimationHelper
import app.dialogs.DialogUtils.DialogFactory
import app.enums2.GameType
import app.events.ShopItemsUpdated
import org.greenrobot.eventbus.EventBus
import app.repo.GameRepository
import app.repo.ResultCallback
import app.repo.UserRepository
import app.resids.AppResources.ColorResources
import app.resids.AppResources.Drawable2
import app.resids.AppResources.LayoutIds
import app.resids.AppResources.StringIds2
import app.resids.AppResources.ViewIds
import reward.RewardType
import com.alvira.datingapp.network.response.ErrorCodes
import com.alvira.datingapp.network.response.model.GameData
import com.alvira.datingapp.network.response.model.GameWinData
import com.alvira.datingapp.storage.model.ShopItem
import com.alvira.datingapp.views.PurchaseActivity
import com.alvira.datingapp.widgets.SlideLayout
import com.alvira.datingapp.widgets.SlideLayoutListener
import com.alvira.datingapp.widgets.SlotMachine
import com.alvira.datingapp.widgets.Wheel
import com.alvira.datingapp.widgets.WheelBase
import com.alvira.datingapp.widgets.WheelListener
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import nl.dionsegijn.konfetti.core.Party
import nl.dionsegijn.konfetti.core.Position
import nl.dionsegijn.konfetti.core.emitter.Emitter
import nl.dionsegijn.konfetti.core.models.Shape
import nl.dionsegijn.konfetti.xml.KonfettiView
import java.util.Locale

class PrizeGameDialog(context: Context) : ViewSettingsDialog(context) {
    /**
     * Coin balance shown in coinsText; set from the current user on load, then twice per spin
     * result.
     */
    private var coins = 0
    /**
     * Free spins left for the game's shop item; at zero or below, a spin needs shopItem.price
     * coins and priceText shows that price.
     */
    private var freeCount = 0
    /**
     * Null until loadGame gets its first result; spin() sends nothing while it is null, and
     * refreshUi reads its price with !! when freeCount is zero or less.
     */
    private var shopItem: ShopItem? = null
    /** Set while a spin request awaits its answer, so further taps and slides send no request. */
    private var spinRequested = false
    /**
     * Set in onCreate from settings, and any type other than SLOT3 or SLOT5 is rewritten to WHEEL,
     * so later code only meets these three values.
     */
    private lateinit var game: GameType
    /**
     * Either slotMachine or wheel, assigned in onCreate before its listener is set; the other view
     * keeps its layout visibility.
     */
    private lateinit var gameView: WheelBase

    /**
     * These lookups run on first use, which must come after setContentView in onCreate, or
     * findViewById finds nothing.
     */
    private val coinsText by lazy { findViewById<AppCompatTextView>(ViewIds.coinsText) }
    private val primaryConfetti by lazy { findViewById<KonfettiView>(ViewIds.primaryConfetti) }
    private val secondaryConfetti by lazy { findViewById<KonfettiView>(ViewIds.secondaryConfetti) }
    private val contentLayout by lazy { findViewById<LinearLayout>(ViewIds.contentLayout) }
    private val headerText by lazy { findViewById<AppCompatTextView>(ViewIds.headerText) }
    private val subtitleText by lazy { findViewById<AppCompatTextView>(ViewIds.subtitleText) }
    private val freeCountText by lazy { findViewById<AppCompatTextView>(ViewIds.freeCountText) }
    private val iconImage by lazy { findViewById<AppCompatImageView>(ViewIds.iconImage) }
    private val priceText by lazy { findViewById<AppCompatTextView>(ViewIds.priceText) }
    private val arrowImage by lazy { findViewById<AppCompatImageView>(ViewIds.arrowImage) }
    private val slideLayout by lazy { findViewById<SlideLayout>(ViewIds.slideLayout) }
    private val slotMachine by lazy { findViewById<SlotMachine>(ViewIds.slotMachine) }
    private val winText by lazy { findViewById<AppCompatTextView>(ViewIds.winText) }
    private val titleText by lazy { findViewById<AppCompatTextView>(ViewIds.titleText) }
    private val wheel by lazy { findViewById<Wheel>(ViewIds.wheel) }
    private val slotWinText by lazy { findViewById<AppCompatTextView>(ViewIds.slotWinText) }
    private val freeGameText by lazy { findViewById<AppCompatTextView>(ViewIds.freeGameText) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to run before setContentView, since Android rejects window
        // features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(LayoutIds.prizeGameDialog)
        setCanceledOnTouchOutside(true)
        // Full width, height wrapping the content; if window is null, the layout call is skipped.
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        game = App.AppCompanion.getInstance(context).getSettings().game

        // Layout texts are uppercased at runtime with the default locale, so the resource strings
        // can stay in mixed case.
        titleText.text = titleText.text.toString().uppercase(Locale.getDefault())
        headerText.text = headerText.text.toString().uppercase(Locale.getDefault())
        headerText.background.isFilterBitmap = true

        // A header left transparent by the layout gets the header colour from resources instead.
        if (headerText.currentTextColor == context.getColor(android.R.color.transparent)) {
            headerText.setTextColor(context.getColor(ColorResources.headerText))
        }

        subtitleText.text = subtitleText.text.toString().lowercase(Locale.getDefault())

        when (game) {
            GameType.SLOT3, GameType.SLOT5 -> {
                gameView = slotMachine
                titleText.setText(StringIds2.slotMachineTitle)
                iconImage.setImageResource(Drawable2.slotMachineIcon)
            }

            // Any other game falls back to the wheel
            else -> {
                game = GameType.WHEEL
                gameView = wheel
                // Only the wheel shows the arrow and winText, and showWin writes a result into
                // winText only for WHEEL.
                arrowImage.visibility = View.VISIBLE
                titleText.setText(StringIds2.wheelTitle)
                winText.visibility = View.VISIBLE
            }
        }


        gameView.visibility = View.VISIBLE
        // onSpinStarted blocks the slider, so no slide can start a second spin while the view
        // turns; onItemWon unblocks it only after counters and the win are shown.
        gameView.setListener(object : WheelListener {
            override fun onTapped(power: Float) {
                spin(power)
            }

            override fun onSpinStarted() {
                slideLayout.setBlocked(true)
                winText.text = ""
            }

            override fun onItemWon(item: GameWinData) {
                // Shows the after-win counters that spin() stored once its first refreshUi had
                // run.
                refreshUi()
                showWin(item)
                slideLayout.setBlocked(false)
            }
        })

        slideLayout.setSlideListener(object : SlideLayoutListener {
            override fun onSlideProgress(progress: Float) {
                // Slide progress is passed to spin() as if it were a tap's power.
                spin(progress)
            }
        })


        contentLayout.setOnClickListener { openPurchase(it) }

        // Until this request returns, shopItem stays null and spin() ignores taps and slides.
        loadGame()
    }

    /**
     * Fetches the game for the current type; on its first result it reads the current user's coins
     * and free count for the shop item, refreshes the labels, lets each item build its text with
     * the context, and only then passes the data to gameView. The current user and the shop item
     * are asserted with !!, so a null one throws.
     */
    private fun loadGame() {
        GameRepository(context).fetchGame(game, object : ResultCallback<GameData>() {
            override fun onStart() {
                DialogFactory.showAlertDialog(context)
                this@PrizeGameDialog.dismiss()
            }

            override fun onFirstResult(gameData: GameData) {
                val currentUser = UserRepository(context).getCurrentUser()!!
                coins = currentUser.coinsCount
                freeCount = currentUser.getFreeCount(gameData.shopItem!!)
                shopItem = gameData.shopItem
                // Must follow the assignment of shopItem, because refreshUi reads its price when
                // freeCount is zero or less.
                refreshUi()
                for (item in gameData.items) {
                    item.initText(context)
                }
                gameView.setGameData(gameData)
            }
        })
    }

    private fun openPurchase(view: View) {
        PurchaseActivity.LAUNCHER.start(context)
    }

    /**
     * Called for every tap and every slide progress event. Example: freeCount 0, coins 40, price
     * 50 opens the purchase screen and sends no request; freeCount 1 spins whatever the coin
     * balance.
     */
    private fun spin(power: Float) {
        // Nothing happens before the game data has loaded or while a spin request is still
        // pending.
        if (shopItem != null && context != null && !spinRequested) {
            if (freeCount <= 0 && coins < shopItem!!.price) {
                PurchaseActivity.LAUNCHER.start(context)
                return
            }

            spinRequested = true
            GameRepository(context).spinGame(game, object : ResultCallback<GameWinData>() {
                override fun onStart() {
                    spinRequested = false
                }

                // Counters are first set to their before-win values and shown, so the labels
                // reflect the paid spin while the view turns; the after-win values are then stored
                // without a refresh, to appear when onItemWon calls refreshUi. Example:
                // coinsCountBeforeWin 90 and coinsCount 140 show 90 during the spin and 140 after
                // it.
                override fun onFirstResult(gameWinData: GameWinData) {
                    spinRequested = false
                    // The view gets both the power and the server result, so where it stops is
                    // decided by the result.
                    gameView.spinTo(power, gameWinData)
                    coins = gameWinData.coinsCountBeforeWin
                    freeCount = gameWinData.freeItemsBeforeWin
                    refreshUi()
                    coins = gameWinData.coinsCount
                    freeCount = gameWinData.freeItems
                }

                override fun onErrors(errors: List<Int>) {
                    // NOT_ENOUGH_COINS anywhere in the list opens the purchase screen and keeps
                    // the dialog open; any other error shows an alert and closes it.
                    if (errors.indexOf(ErrorCodes.NOT_ENOUGH_COINS.errorNumber) >= 0) {
                        PurchaseActivity.LAUNCHER.start(context)
                    } else {
                        DialogFactory.showAlertDialog(context)
                        this@PrizeGameDialog.dismiss()
                    }
                }

                override fun onException(e: Exception?) {
                    // Any exception from the spin request shows an alert and closes the dialog.
                    DialogFactory.showAlertDialog(context)
                    this@PrizeGameDialog.dismiss()
                }
            })
        }
    }

    /**
     * Writes both counters and the price label, then posts ShopItemsUpdated on the default
     * EventBus with the game's shop item type and the free count, so subscribers elsewhere see the
     * new count; getShopItemType is asserted non-null with !!.
     */
    private fun refreshUi() {
        coinsText.text = coins.toString()
        freeCountText.text = freeCount.toString()
        // Without free spins the price template gets the item's price put in for its placeholder
        priceText.text = if (freeCount <= 0) context.getString(StringIds2.spinPrice).replace(
            context.getString(StringIds2.pricePlaceholder),
            shopItem!!.price.toString(),
            false
        ) else context.getString(StringIds2.freeSpin)

        EventBus.getDefault().post(ShopItemsUpdated(game.getShopItemType()!!, freeCount))
    }

    /**
     * FREE_GAME rewards go to freeGameText and all others to slotWinText, which blinks and reads
     * "+amount", so an amount of 5 shows "+5". Two confetti bursts follow, shaped by the game
     * type.
     */
    private fun showWin(gameWinData: GameWinData) {
        val textView =
            if (gameWinData.type === RewardType.FREE_GAME) freeGameText else slotWinText
        textView.visibility = View.VISIBLE
        AnimationHelper.blink(context, textView)
        textView.text = "+${gameWinData.amount}"
        // The slot games shoot confetti upward from the bottom centre (angle 270, Relative(0.5,
        // 1.0)) for 7 s; the wheel leaves angle and position at the library defaults with a 3 s
        // life. Emitter(300L).perSecond(150) emits for 300 ms, about 45 pieces.
        when (game) {
            GameType.SLOT5 -> {
                primaryConfetti.start(
                    Party(
                        angle = 270,
                        spread = 160,
                        speed = 10F,
                        maxSpeed = 30F,
                        colors = listOf(
                            context.getColor(ColorResources.confettiPrimary),
                            context.getColor(ColorResources.confettiSecondary),
                        ),
                        shapes = listOf(Shape.Square),
                        timeToLive = 7000L,
                        fadeOutEnabled = true,
                        position = Position.Relative(0.5, 1.0),
                        emitter = Emitter(
                            300L
                        ).perSecond(150)
                    )
                )
                // Faster, narrower second burst; at 50 per second for 300 ms it adds about 15
                // pieces.
                secondaryConfetti.start(
                    Party(
                        angle = 270,
                        spread = 120,
                        speed = 30F,
                        maxSpeed = 45F,
                        colors = listOf(
                            context.getColor(ColorResources.confettiPrimary),
                            context.getColor(ColorResources.confettiSecondary),
                        ),
                        shapes = listOf(Shape.Square),
                        timeToLive = 7000L,
                        fadeOutEnabled = true,
                        position = Position.Relative(0.5, 1.0),
                        emitter = Emitter(
                            300L
                        ).perSecond(50)
                    )
                )
            }

            GameType.WHEEL -> {
                primaryConfetti.start(
                    Party(
                        speed = 5F,
                        maxSpeed = 15F,
                        colors = listOf(
                            context.getColor(ColorResources.confettiPrimary),
                            context.getColor(ColorResources.confettiSecondary),
                        ),
                        shapes = listOf(Shape.Square),
                        timeToLive = 3000L,
                        fadeOutEnabled = true,
                        emitter = Emitter(
                            300L
                        ).perSecond(150)
                    )
                )
                secondaryConfetti.start(
                    Party(
                        speed = 15F,
                        maxSpeed = 25F,
                        colors = listOf(
                            context.getColor(ColorResources.confettiPrimary),
                            context.getColor(ColorResources.confettiSecondary),
                        ),
                        shapes = listOf(Shape.Square),
                        timeToLive = 3000L,
                        fadeOutEnabled = true,
                        emitter = Emitter(
                            300L
                        ).perSecond(150)
                    )
                )
                // Each space becomes a line break, so "10 coins" is shown on two lines.
                winText.text = gameWinData.text.replace(" ", "\n", false)

            }

            // Same shape as SLOT5 but with higher speeds, and the second burst emits 150 per
            // second, about 45 pieces.
            GameType.SLOT3 -> {
                primaryConfetti.start(
                    Party(
                        speed = 15F,
                        maxSpeed = 35F,
                        angle = 270,
                        spread = 160,
                        colors = listOf(
                            context.getColor(ColorResources.confettiPrimary),
                            context.getColor(ColorResources.confettiSecondary),
                        ),
                        shapes = listOf(Shape.Square),
                        timeToLive = 7000L,
                        fadeOutEnabled = true,
                        position = Position.Relative(0.5, 1.0),
                        emitter = Emitter(
                            300L
                        ).perSecond(150)
                    )
                )
                secondaryConfetti.start(
                    Party(
                        speed = 35F,
                        maxSpeed = 60F,
                        angle = 270,
                        spread = 120,
                        colors = listOf(
                            context.getColor(ColorResources.confettiPrimary),
                            context.getColor(ColorResources.confettiSecondary),
                        ),
                        shapes = listOf(Shape.Square),
                        timeToLive = 7000L,
                        fadeOutEnabled = true,
                        position = Position.Relative(0.5, 1.0),
                        emitter = Emitter(
                            300L
                        ).perSecond(150)
                    )
                )
            }

            else -> {}
        }
    }
}
