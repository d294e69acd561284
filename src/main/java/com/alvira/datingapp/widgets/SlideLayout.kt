/*
 * Lets the user drag the first SlideButton child sideways. On release it reports a progress value
 * to the listener and animates the button back to x = 0. target and startTime hold the current
 * gesture, and sliding ignores touches until the return animation ends and clears them.
 */
package com.alvira.datingapp.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import androidx.core.view.children

class SlideLayout(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    private var blocked = false

    private var sliding = false

    private var startTime: Long = 0

    private var target: View? = null

    private var listener: SlideLayoutListener? = null

    private fun selectTarget(event: MotionEvent) {
        // A new gesture starts only when nothing is dragged or animating; a press outside the
        // button leaves no target, so the following MOVE and UP events do nothing.
        if (target == null && startTime <= 0) {
            val view = children.filter { it is SlideButton }.toList().getOrNull(0)
            if (view != null && view.x <= event.x && view.x + view.width >= event.x && view.y <= event.y && view.y + view.height >= event.y) {
                startTime = System.currentTimeMillis()
                target = view
            } else {
                target = null
            }
        }
    }

    private fun dragTarget(event: MotionEvent) {
        target?.let {
            // Centers the button under the finger, clamped to the layout: with a layout 1000 wide
            // and a button 200 wide, a finger at 950 gives 850, which is clamped to 800.
            it.x = (event.x - it.width / 2f).coerceIn(0f, width.toFloat() - it.width)
        }
    }

    private fun settle(callListener: Boolean = true) {
        target?.let {
            sliding = true

            if (listener != null && callListener) {
                // From a progress of 0.1 up, a speed term is added and the result is floored at
                // 0.5: x 400 of 1000 after 200 ms gives 0.4 + 0.2 = 0.6. Below 0.1, the listener
                // gets 1.
                val progress = it.x / width
                if (progress >= 0.1) {
                    val speed = it.x / (System.currentTimeMillis() - startTime) / 10
                    listener!!.onSlideProgress(Math.max(0.5f, progress + speed))
                } else {
                    listener!!.onSlideProgress(1f)
                }
            }

            // The animation starts from the old x, which is read before x is reset, so the button
            // is drawn sliding back from where it was released.
            val translateAnimation = TranslateAnimation(it.x, 0f, it.y, it.y)
            translateAnimation.duration = 400L
            translateAnimation.interpolator = DecelerateInterpolator()
            translateAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                    sliding = false
                    startTime = 0
                    target = null
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
            it.x = 0f
            it.startAnimation(translateAnimation)
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (sliding || blocked) {
            return false
        }

        event?.run {
            when (action) {
                MotionEvent.ACTION_MOVE -> dragTarget(this)
                MotionEvent.ACTION_DOWN -> selectTarget(this)
                MotionEvent.ACTION_UP -> settle()
            }
        }

        return true
    }

    fun setBlocked(value: Boolean) {
        if (value != blocked) {
            blocked = value
            if (blocked) {
                // Becoming blocked sends a dragged button back without reporting progress.
                settle(false)
            }
        }
    }

    fun setSlideListener(listener: SlideLayoutListener) {
        this.listener = listener
    }
}
