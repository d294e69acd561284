package com.alvira.datingapp.widgets

/**
 * Told when an AnimatedImageView has run its last loop and shows the requested image.
 */
interface AnimationEndListener {
    fun onFinished()
}
