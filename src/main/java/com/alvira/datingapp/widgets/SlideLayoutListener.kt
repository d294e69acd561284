package com.alvira.datingapp.widgets

/**
 * Told how far (and how fast) the SlideButton of a SlideLayout was slid when released.
 */
interface SlideLayoutListener {
    fun onSlideProgress(progress: Float)
}
