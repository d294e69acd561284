package com.alvira.datingapp.widgets

import com.alvira.datingapp.network.response.model.GameWinData

/**
 * Told of a WheelBase's taps (with their power), the start of a spin and the item it stopped on.
 */
interface WheelListener {
    fun onTapped(power: Float)
    fun onSpinStarted()
    fun onItemWon(item: GameWinData)
}
