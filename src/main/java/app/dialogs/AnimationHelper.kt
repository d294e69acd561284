/*
 * Runs view animations that also switch visibility: fading in shows the view first, fading out
 * hides it only after the animation ends, and blinking replays a blink over several rounds. Each
 * method first clears any running animation on the view, so a new call takes over from an earlier
 * one.
 */
package app.dialogs

import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.annotation.AnimRes
import app.resids.AnimResources

abstract class AnimationHelper {
    companion object {
        /**
         * Only a view that is not yet visible is shown and animated; an already visible view just
         * has its current animation stopped and stays shown.
         */
        fun fadeIn(context: Context, view: View, @AnimRes animRes: Int) {
            view.clearAnimation()
            if (view.visibility != View.VISIBLE) {
                view.visibility = View.VISIBLE
                view.startAnimation(AnimationUtils.loadAnimation(context, animRes))
            }
        }

        fun fadeOut(
            context: Context,
            view: View,
            @AnimRes animRes: Int,
            endListener: Animation.AnimationListener? = null
        ) {
            view.clearAnimation()
            // The view stays drawn during the fade and becomes GONE in the end callback before
            // endListener is told, so the caller already sees it gone there; a view that isn't
            // visible is left as it is.
            if (view.visibility == View.VISIBLE) {
                val animation = AnimationUtils.loadAnimation(context, animRes)
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {
                        endListener?.onAnimationStart(animation)
                    }

                    override fun onAnimationEnd(animation: Animation) {
                        view.visibility = View.GONE
                        endListener?.onAnimationEnd(animation)
                    }

                    override fun onAnimationRepeat(animation: Animation) {
                        endListener?.onAnimationRepeat(animation)
                    }
                })
                view.startAnimation(animation)
            }
        }

        fun blink(context: Context, view: View, times: Int = 3, returnToOrigin: Boolean = true) {
            view.clearAnimation()
            view.visibility = View.VISIBLE
            val animation = AnimationUtils.loadAnimation(context, AnimResources.blink)
            // Each round plays the blink once plus five repeats, and the end callback fires after
            // the last repeat; with times at 3 the rounds run for times 3, 2, 1 and 0, four rounds
            // in all, each loading a fresh animation before the closing one.
            animation.setRepeatCount(5)
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                    if (times > 0) {
                        blink(context, view, times - 1, returnToOrigin)
                    } else if (returnToOrigin && times <= 1) {
                        // When returnToOrigin is set, the closing animation starts once the last
                        // round, the one with times at zero, has ended.
                        view.startAnimation(AnimationUtils.loadAnimation(context, AnimResources.blinkEnd))
                    }
                }

                override fun onAnimationRepeat(animation: Animation) {
                }
            })
            view.startAnimation(animation)
        }
    }
}
