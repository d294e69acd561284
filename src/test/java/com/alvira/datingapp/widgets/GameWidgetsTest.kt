/*
 * Exercises the game and card widgets inside a plain Robolectric activity: the wheel and slot
 * machine with hand-built GameData, the swipe deck, the floating menu, the countdown text, and
 * NetworkImage with a Glide loader whose answers the test controls. Animations are run by
 * advancing the paused main looper instead of waiting for real time. The wheel and slot tests
 * collect reported wins from the shared WheelListener into won, so a test reads its results from
 * that list in the order they came.
 */
package com.alvira.datingapp.widgets

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.MotionEvent
import app.enums2.Destination
import com.alvira.datingapp.R
import com.alvira.datingapp.storage.model.User
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import org.robolectric.annotation.Config
import android.os.Looper
import android.widget.FrameLayout
import android.widget.ImageView
import app.enums2.GameType
import com.alvira.datingapp.network.response.model.GameData
import com.alvira.datingapp.network.response.model.GameWinData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import reward.RewardType
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GameWidgetsTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own activity and an empty
     * won list.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val won = mutableListOf<GameWinData>()
    private val listener = object : WheelListener {
        override fun onTapped(power: Float) {}
        override fun onSpinStarted() {}
        override fun onItemWon(item: GameWinData) { won.add(item) }
    }

    /**
     * slots holds the field indexes the slot machine shows; leaving the vararg out gives an empty
     * list.
     */
    private fun win(type: RewardType, amount: Int, vararg slots: Int) =
        GameWinData().apply { this.type = type; this.amount = amount; this.slots = slots.toList() }

    private fun game(type: GameType, vararg items: GameWinData) =
        GameData().apply { game = type; this.items.addAll(items) }

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Adds the view at 600×400 so that it gets measured and laid out, then sets the listener. The
     * generic return keeps the concrete type for spinTo and childCount.
     */
    private fun <T : WheelBase> show(view: T): T {
        activity.setContentView(FrameLayout(activity).apply { addView(view, 600, 400) })
        view.setListener(listener)
        return view
    }

    @Test
    fun wheelSpinEndsOnTheSliceOfTheWinOrAtOnceWithoutOne() {
        val wheel = show(Wheel(activity, null))
        wheel.setGameData(game(GameType.WHEEL, win(RewardType.COINS, 5), win(RewardType.COINS, 10), win(RewardType.FREE_GAME, 1)))
        // The win matches the second slice (COINS, 10); 8 s of looper time is enough for the spin
        // to finish and report.
        wheel.spinTo(1f, win(RewardType.COINS, 10))
        idleFor(8000)
        // single() also fails if more than one win was reported.
        assertEquals(10, won.single().amount)
        assertEquals(RewardType.COINS, won.single().type)
        // No slice shows 2 free spins: the win is still reported, without a spin
        val unmatched = win(RewardType.FREE_GAME, 2)
        wheel.spinTo(1f, unmatched)
        // idle() runs pending work without advancing the clock, so the unmatched win must be
        // reported without any animation time.
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(unmatched, won[1])
    }

    @Test
    fun slotReelsAreThereOnceLaidOutAndStopOneAfterAnother() {
        val slots = show(SlotMachine(activity, null))
        slots.setGameData(game(GameType.SLOT3, win(RewardType.COINS, 10), win(RewardType.COINS, 25)))
        // One layout pass, well before 200 ms
        idleFor(50)
        // The loop below reads children 0 to 2 as the three reels.
        assertEquals(4, slots.childCount)
        val result = win(RewardType.COINS, 25, 1, 1, 1)
        slots.spinTo(1f, result)
        idleFor(10_000)
        assertSame(result, won.single())
        // Each reel shows the image of slot 1
        val game = GameData()
        for (i in 0..2) {
            val image = (slots.getChildAt(i) as AnimatedImageView).getChildAt(0) as ImageView
            // createdFromResId is the drawable resource that Robolectric recorded when the image
            // was set.
            assertEquals(game.imageIds[1], shadowOf(image.drawable).createdFromResId)
        }
    }

    @Test
    fun slotSpinEndsWithMoreSlotsThanReelsOrBeforeTheReels() {
        val slots = show(SlotMachine(activity, null))
        // setGameData is called right after show, before any layout pass has created the reels.
        slots.setGameData(game(GameType.SLOT3, win(RewardType.COINS, 25)))
        // no reels yet: the win is reported at once
        val early = win(RewardType.COINS, 25, 1, 1, 1)
        slots.spinTo(1f, early)
        // The win must be reported inside spinTo itself, before the looper runs.
        assertSame(early, won.single())
        // Now the layout pass creates the reels for the next spin.
        idleFor(50)
        // five slots for three reels: the third reel ends the spin
        val result = win(RewardType.COINS, 25, 1, 1, 1, 1, 1)
        slots.spinTo(1f, result)
        idleFor(10_000)
        // won[1] is the second report; the first was early.
        assertSame(result, won[1])
    }

    @Test
    fun cancelledDragLeavesTheCardFreeForTheNextSwipe() {
        val swiped = mutableListOf<User?>()
        val deck = DragLayout(activity, Robolectric.buildAttributeSet().build())
        activity.setContentView(FrameLayout(activity).apply { addView(deck, 600, 800) })
        deck.setDragListener(object : DragListener {
            override fun onDrag(duration: Long, direction: SwipeDirection, progress: Float) {}
            override fun onSwipe(direction: SwipeDirection, user: User?) { swiped.add(user) }
            override fun onLoadMore() {}
            override fun onCardClick(user: User) {}
        })
        val anna = User().apply { id = "a"; username = "Anna" }
        // Two cards, so the deck still has a card after Anna.
        deck.addItems(listOf(anna, User().apply { id = "b"; username = "Bea" }))
        idleFor(50)
        // a parent takes the touch over mid-drag
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_CANCEL to 200f))
            // obtain(downTime 0, eventTime 0, action, x, y 100, metaState 0) produces a 100 px
            // drag to the right followed by a cancel.
            deck.onTouchEvent(MotionEvent.obtain(0, 0, action, x, 100f, 0))
        // Gives any return animation of the card time to run.
        idleFor(1000)
        deck.swipe(SwipeDirection.LEFT)
        idleFor(1000)
        // The swipe must still take the top card, Anna, and report her exactly once.
        assertSame(anna, swiped.single())
    }

    @Test
    fun actionMenuKeepsTheParamsOfItsParent() {
        val menu = FloatingActionMenu(activity, Robolectric.buildAttributeSet().build())
        activity.setContentView(FrameLayout(activity).apply {
            addView(menu, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        })
        menu.addTarget(Destination.STREAM)
        idleFor(50)
        // addTarget must keep the FrameLayout params given by the parent, including the BOTTOM
        // gravity.
        assertEquals(Gravity.BOTTOM, (menu.layoutParams as FrameLayout.LayoutParams).gravity)
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun countdownTextTakesItsSizeAttributeInPixelsOnce() {
        // 20 dp at density 3 is 60 px. The expected paint size is 60, not 60 × 3 = 180, so the
        // attribute must be turned into pixels only once.
        val countdown = CircleCountdown(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.countdownTextSize, "20dp").build())
        CircleCountdown.setText(countdown, "5")
        var drawn = 0f
        // This Canvas draws nothing and records the text size of the paint from the last drawText
        // call.
        countdown.draw(object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { drawn = paint.textSize }
        })
        assertEquals(60f, drawn)
    }

    @Test
    fun imageShowsTheLastUrlWhenAnEarlierLoadEndsLater() {
        var slow: DataFetcher.DataCallback<in Drawable>? = null
        // prepend puts this loader ahead of Glide's own String loaders; handles() limits it to
        // test: URLs.
        Glide.get(activity).registry.prepend(String::class.java, Drawable::class.java, object : ModelLoaderFactory<String, Drawable> {
            override fun build(factory: MultiModelLoaderFactory) = object : ModelLoader<String, Drawable> {
                override fun handles(model: String) = model.startsWith("test:")
                override fun buildLoadData(model: String, width: Int, height: Int, options: Options) = ModelLoader.LoadData(ObjectKey(model), object : DataFetcher<Drawable> {
                    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Drawable>) {
                        // test:slow keeps its callback so the test decides when that load
                        // finishes; any other test: URL gets blue at once.
                        if (model == "test:slow") slow = callback else callback.onDataReady(ColorDrawable(Color.BLUE))
                    }
                    override fun cleanup() {}
                    override fun cancel() {}
                    override fun getDataClass() = Drawable::class.java
                    override fun getDataSource() = DataSource.LOCAL
                })
            }
            override fun teardown() {}
        })
        val image = NetworkImage(activity, null)
        // Gives null while the drawable is not a ColorDrawable, for example before any load has
        // finished.
        fun color() = (image.drawable as? ColorDrawable)?.color
        // a cell rebound before its first picture came
        image.setImageUrl("test:slow")
        image.setImageUrl("test:fast")
        // Up to 50 rounds, until blue is shown and the slow load has been asked for; the real
        // sleeps let Glide's background threads run.
        for (i in 0 until 50) if (color() != Color.BLUE || slow == null) { idleFor(20); Thread.sleep(20) }
        assertEquals(Color.BLUE, color())
        // the first picture comes now (if its load was still asked for)
        slow?.onDataReady(ColorDrawable(Color.RED))
        // A fixed 50 rounds with no early exit, so a late red result has time to arrive before the
        // check.
        for (i in 0 until 50) { idleFor(20); Thread.sleep(20) }
        // The first load finishes after the second, but its result must not replace the picture of
        // the last URL set.
        assertEquals(Color.BLUE, color())
    }
}
