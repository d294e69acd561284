package com.alvira.datingapp.widgets

/**
 * Told when a CircleCountdown's countdown has run out.
 */
interface CountdownListener {
    fun onCountdownFinished()
}
