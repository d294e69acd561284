/*
 * Cycles through three background images by crossfading two stacked ImageViews. init shows the
 * first image fully opaque on firstImage and hides secondImage. start() runs one crossfade at
 * once, and each crossfade() then reposts itself through the handler every seven seconds. stop()
 * sets the flag and removes the pending post, which ends the loop.
 */
package app.cards

import android.animation.Animator
import android.content.Context
import android.os.Handler
import android.widget.ImageView
import app.resids.StringIds

class BackgroundCrossfader (private val context: Context, val firstImage: ImageView, val secondImage: ImageView) {

  /**
   * The no-argument Handler binds to the looper of the constructing thread, so the reposted
   * crossfades run on that thread.
   */
  private val handler = Handler()
  private val drawables = listOf(StringIds.background1,StringIds.background2,StringIds.background3)
  private var index=0
  /**
   * Starts stopped, so crossfade() does nothing until start() is called.
   */
  private var stopped=true

  init {
    firstImage.setImageResource(drawables[index])
    firstImage.setAlpha(1f)
    secondImage.setAlpha(0f)
  }

  fun isRunning():Boolean {
    return !stopped
  }

  fun crossfade() {
    if (isRunning()) {
      // Wraps around the three entries: 0 → 1 → 2 → 0.
      index = if (index+1>=drawables.size) 0 else index+1
      // The view that is not fully shown gets the next image and fades in while the other fades
      // out. On the first run secondImage is at alpha 0, so it receives index 1 and rises to 1
      // while firstImage drops to 0.
      val animateConverse = secondImage.alpha < 1
      (if (animateConverse) secondImage else firstImage).setImageResource(drawables[index])
      firstImage.animate().alpha(if (animateConverse) 0F else 1F).setListener(object:Animator.AnimatorListener {
        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationEnd(animation: Animator) {
          // Pins the final alpha once the fade ends, so the next call's alpha < 1 test sees a
          // settled value.
          firstImage.setAlpha(if (animateConverse) 0F else 1F)
        }
        override fun onAnimationRepeat(animation: Animator) {}
        override fun onAnimationStart(animation: Animator) {}
      }).setDuration(1000).start()
      secondImage.animate().alpha(if (!animateConverse) 0F else 1F).setListener(object:Animator.AnimatorListener {
        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationEnd(animation: Animator) {
          secondImage.setAlpha(if (animateConverse) 1F else 0F);
        }
        override fun onAnimationRepeat(animation: Animator) {}
        override fun onAnimationStart(animation: Animator) {}
      }).setDuration(1000).start()
      // The next step comes 7000 ms after this one starts, and that span includes the 1000 ms
      // fade.
      handler.postDelayed({ crossfade() } ,7000)
    }
  }

  fun start() {
    if (stopped) {
      stopped=false
      // Runs the first crossfade immediately rather than waiting seven seconds.
      crossfade()
    }
  }

  fun stop() {
    if (!stopped) {
      stopped=true
      handler.removeCallbacksAndMessages(null)
    }
  }
}
