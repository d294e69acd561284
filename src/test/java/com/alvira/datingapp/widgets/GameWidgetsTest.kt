package com.alvira.datingapp.widgets

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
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
import org.robolectric.annotation.Config
import reward.RewardType
import java.time.Duration

// DatingApplication is still on the exclusion list: a plain Application hosts this test
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GameWidgetsTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val won = mutableListOf<GameWinData>()
    private val listener = object : WheelListener {
        override fun onTapped(angle: Float) {}
        override fun onSpinStarted() {}
        override fun onItemWon(item: GameWinData) { won.add(item) }
    }

    private fun win(type: RewardType, amount: Int, vararg slots: Int) =
        GameWinData().apply { this.type = type; this.amount = amount; this.slots = slots.toList() }

    private fun game(type: GameType, vararg items: GameWinData) =
        GameData().apply { game = type; this.items.addAll(items) }

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun <T : WheelBase> show(view: T): T {
        activity.setContentView(FrameLayout(activity).apply { addView(view, 600, 400) })
        view.setListener(listener)
        return view
    }

    @Test
    fun wheelSpinEndsOnTheSliceOfTheWinOrAtOnceWithoutOne() {
        val wheel = show(Wheel(activity, null))
        wheel.setGameData(game(GameType.WHEEL, win(RewardType.COINS, 5), win(RewardType.COINS, 10), win(RewardType.FREE_GAME, 1)))
        wheel.spinTo(1f, win(RewardType.COINS, 10))
        idleFor(8000)
        assertEquals(10, won.single().amount)
        assertEquals(RewardType.COINS, won.single().type)
        // No slice shows 2 free spins: the win is still reported, at once
        val unmatched = win(RewardType.FREE_GAME, 2)
        wheel.spinTo(1f, unmatched)
        assertSame(unmatched, won[1])
    }

    @Test
    fun slotReelsAreThereOnceLaidOutAndStopOneAfterAnother() {
        val slots = show(SlotMachine(activity, null))
        slots.setGameData(game(GameType.SLOT3, win(RewardType.COINS, 10), win(RewardType.COINS, 25)))
        // One layout pass, well before 200 ms
        idleFor(50)
        assertEquals(4, slots.childCount)
        val result = win(RewardType.COINS, 25, 1, 1, 1)
        slots.spinTo(1f, result)
        idleFor(10_000)
        assertSame(result, won.single())
    }
}
