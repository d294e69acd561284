package com.alvira.datingapp.widgets

import android.os.CountDownTimer

/**
 * Drives a CircleCountdown: the wedge shrinks with the time left, the text shows the seconds left,
 * and the listener is told when the time has run out.
 */
class CircleCountdownTimer(
    private val duration: Long,
    private val view: CircleCountdown,
    private val listener: CountdownListener
) : CountDownTimer(duration, 100L) {

    override fun onTick(millisUntilFinished: Long) {
        CircleCountdown.setProgress(view, 100F * millisUntilFinished / duration)
        CircleCountdown.setText(view, ((millisUntilFinished + 999) / 1000).toString())
        view.invalidate()
    }

    override fun onFinish() {
        onTick(0)
        listener.onCountdownFinished()
    }
}
