package com.alvira.datingapp.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.alvira.datingapp.network.response.model.GameData
import com.alvira.datingapp.network.response.model.GameWinData

/**
 * Holds the game data and the single listener. Subclasses draw and spin.
 */
abstract class WheelBase(context: Context, attrs: AttributeSet?, defStyleAttr: Int):
    FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Game data of this view
     */
    protected lateinit var data: GameData

    /**
     * Wheel listener for this view
     */
    private var listener: WheelListener? = null

    /**
     * When new game data set
     */
    abstract fun onDataChanged(data: GameData)

    /**
     * Spin the wheel to an item matching
     * the given win data.
     */
    abstract fun spinTo(power: Float, winData: GameWinData)

    /**
     * Setup the data (game level) to wheel.
     * UI of wheel updates in onDataChanged
     */
    fun setGameData(data: GameData) {
        // data is assigned before onDataChanged, so subclasses can read it there. Reading data
        // before the first call throws, since it is lateinit.
        this.data = data
        onDataChanged(data)
    }

    /**
     * Sets the event listener for wheel events
     */
    fun setListener(listener: WheelListener) {
        // Only one listener is kept, and it replaces any earlier one.
        this.listener = listener
    }

    /**
     * Notify the win event
     */
    protected fun notifyItemWon(item: GameWinData) {
        // With no listener set, notifications are dropped.
        listener?.onItemWon(item)
    }

    /**
     * Notify tap event
     */
    protected fun notifyTapped(power: Float) {
        listener?.onTapped(power)
    }

    /**
     * Notify spin event started
     */
    protected fun notifySpinStarted() {
        listener?.onSpinStarted()
    }
}
