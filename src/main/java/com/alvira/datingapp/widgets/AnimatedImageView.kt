package com.alvira.datingapp.widgets

import android.content.Context
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import kotlin.random.Random
import app.resids.ColorResources

/**
 * Animated image view from top - to - down
 * for animating the images
 */
class AnimatedImageView(context: Context, images: List<Int>):
    FrameLayout(context, null, 0) {

    // images to show
    private lateinit var images: List<Int>

    // image view
    private lateinit var imageView: ImageView

    init {
        this.images = images
        // image view for showing the images
        imageView = ImageView(context)
        // images must not be empty, or this lookup throws.
        imageView.setImageResource(images[0])
        // clip view padding and add padding for not
        // hiding the shadows
        clipToPadding = false
        // The 20 px padding, with clipToPadding off, leaves room for child shadows.
        setPadding(20, 20, 20, 20)
        // add as child
        addView(imageView)
        setBackgroundColor(ContextCompat.getColor(context, ColorResources.background))
    }

    /**
     * Show image at given index
     */
    fun showImageAt(index: Int, duration: Int, loopCount: Int, listener: AnimationEndListener?) {
        // translate animation
        val animation = TranslateAnimation(
            0F, 0F, -1 * imageView.height.toFloat(), imageView.height.toFloat()
        )
        // set the duration of the animation
        animation.duration = duration.toLong()
        // set repeat count if necessary
        animation.repeatCount = loopCount
        // get item index
        val imageIndex = if (index >= images.count()) images.indices.random(Random) else index
        // animation listener
        animation.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                // noop
            }

            override fun onAnimationEnd(animation: Animation?) {
                // The requested image is shown only after the last run ends.
                imageView.setImageResource(images[imageIndex])
                listener?.onFinished()
            }

            override fun onAnimationRepeat(animation: Animation?) {
                // Each repeat shows a random image, which may repeat an earlier one.
                imageView.setImageResource(images.random(Random))
            }
        })
        // run the animation
        imageView.startAnimation(animation)
    }
}
