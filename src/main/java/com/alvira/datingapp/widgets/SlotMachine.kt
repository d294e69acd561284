package com.alvira.datingapp.widgets

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.doOnLayout
import app.enums2.GameType
import com.alvira.datingapp.R
import com.alvira.datingapp.network.response.model.GameData
import com.alvira.datingapp.network.response.model.GameWinData

class SlotMachine @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int = 0,
) : WheelBase(context, attrs, defStyle) {

    private val reels = mutableListOf<AnimatedImageView>()

    private val background = ImageView(context)

    private var spinning = false

    override fun onDataChanged(data: GameData) {
        // Layout changes are ignored mid-spin so the running reels are kept.
        if (spinning) {
            return
        }

        reels.clear()

        removeAllViews()
        if (data.game == GameType.SLOT3) {
            background.setImageResource(R.drawable.slot3_background)

            // addReel sizes reels from the background's width and height, so they are added once
            // the background added below has been laid out.
            background.doOnLayout {
                // Three reels split 63% of the width starting at 19%, each widened by .005 per
                // side. For example, i=1 spans .395 to .61.
                val spacing = .63f / 3
                for (i in 0..2) {
                    val left = .19f + i * spacing - .005f
                    addReel(data.imageIds, .22f, left, .49f, left + spacing + .005f)
                }
            }
        } else {
            background.setImageResource(R.drawable.slot5_background)

            background.doOnLayout {
                val spacing = .715f / 5
                for (i in 0..4) {
                    val left = .145f + i * spacing - .005f
                    addReel(data.imageIds, .4248f, left, .652f, left + spacing + .005f)
                }
            }
        }
        // Reels are inserted at index 0, so they are drawn beneath the background.
        addView(background)
    }

    override fun spinTo(power: Float, winData: GameWinData) {
        if (spinning) {
            return
        }

        spinning = true

        notifySpinStarted()

        val speed = if (data.game == GameType.SLOT3) 60 else 30

        var delay = 0L

        // Lower power gives longer frames. For SLOT3, power 1 gives 100 ms, and power 1.5 or more
        // gives the 80 ms minimum.
        val frameDuration = (speed + 40 * (2 - power).coerceAtLeast(0.5f)).toInt()
        // The last slot that has a reel ends the spin; with none, it ends at once.
        val last = minOf(winData.slots.size, reels.size) - 1
        for (i in winData.slots.indices) {
            // Slots beyond the number of reels are skipped.
            if (reels.size <= i) {
                continue
            }
            Handler(Looper.getMainLooper()).postDelayed({
                // Each later reel starts 150 ms later and runs 3 more frames, so reels stop left
                // to right.
                reels[i].showImageAt(winData.slots[i], frameDuration, 22 + i * 3, if (i == last) SpinEndCallback(this, winData) else null)
            }, delay)

            delay += 150L
        }
        if (last < 0) {
            SpinEndCallback(this, winData).onFinished()
        }
    }

    // Positions are fractions of the background image's size
    private fun addReel(imageIds: List<Int>, top: Float, left: Float, bottom: Float, right: Float) {
        val width = ((right * background.width) - (left * background.width)).toInt()
        val height = ((bottom * background.height) - (top * background.height)).toInt()
        val params = FrameLayout.LayoutParams(width, height)

        val image = AnimatedImageView(context, imageIds)
        addView(image, 0, params)
        image.x = left * background.width
        image.y = top * background.height
        // Added while the background is being laid out, which drops this layout request: ask again after it
        post { image.requestLayout() }
        reels.add(image)
    }

    class SpinEndCallback(private val machine: SlotMachine, private val winData: GameWinData) : AnimationEndListener {
        override fun onFinished() {
            machine.notifyItemWon(winData)
            // spinning is cleared after the win is reported, so no new spin or layout change can
            // start earlier.
            machine.spinning = false
        }
    }
}
