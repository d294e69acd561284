/*
 * Keeps both thumbs as fractions from 0 to 1 of the track, and turns them into values through
 * denormalize and toValue and into pixels through toScreen. A touch down picks the thumb to drag.
 * Each move shifts that thumb, bounded by the other one. Up or cancel ends the drag and notifies
 * the listener; moves also notify it when notifyWhileDragging is set. Because each value setter
 * clamps against the other thumb, set the max first when moving the whole range upward.
 */
package com.alvira.datingapp.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * A bar with two thumbs that choose a range within [absoluteMinValue, absoluteMaxValue]. A drag
 * moves the thumb nearer to the touch; it cannot pass the other thumb.
 */
open class RangeSeekBar<T : Number>(
    context: Context,
    attrs: AttributeSet?,
    private val absoluteMinValue: T,
    private val absoluteMaxValue: T,
    private val toValue: (Double) -> T
) : View(context, attrs) {

    /**
     * Called with the selected values after they pass through toValue, so an Int bar reports whole
     * numbers.
     */
    fun interface OnRangeSeekBarChangeListener<T> {
        fun onRangeSeekBarValuesChanged(bar: RangeSeekBar<*>, minValue: T, maxValue: T)
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumbRadius = 12 * resources.displayMetrics.density
    /**
     * The setters and moveThumb both keep normalizedMin at or below normalizedMax.
     */
    private var normalizedMin = 0.0
    private var normalizedMax = 1.0
    /**
     * Null while no drag is in progress; moveThumb ignores positions then.
     */
    private var draggingMin: Boolean? = null
    private var notifyWhileDragging = false
    private var listener: OnRangeSeekBarChangeListener<T>? = null

    /**
     * For the 18 to 80 age bar, normalizedMin 0.5 gives 18 + 0.5 * 62 = 49.0, and toValue rounds
     * that to 49.
     */
    var selectedMinValue: T
        get() = toValue(denormalize(normalizedMin))
        set(value) {
            // A min above the current max is stored as the max, so the thumbs meet instead of
            // crossing.
            normalizedMin = normalize(value).coerceAtMost(normalizedMax)
            invalidate()
        }

    var selectedMaxValue: T
        get() = toValue(denormalize(normalizedMax))
        set(value) {
            normalizedMax = normalize(value).coerceAtLeast(normalizedMin)
            invalidate()
        }

    fun setNotifyWhileDragging(notify: Boolean) {
        notifyWhileDragging = notify
    }

    fun setOnRangeSeekBarChangeListener(listener: OnRangeSeekBarChangeListener<T>) {
        this.listener = listener
    }

    /**
     * For 18 to 80, the value 30 gives (30 - 18) / 62, about 0.19; values outside the range clamp
     * to 0 or 1.
     */
    private fun normalize(value: T): Double {
        val min = absoluteMinValue.toDouble()
        return ((value.toDouble() - min) / (absoluteMaxValue.toDouble() - min)).coerceIn(0.0, 1.0)
    }

    private fun denormalize(normalized: Double): Double =
        absoluteMinValue.toDouble() + normalized * (absoluteMaxValue.toDouble() - absoluteMinValue.toDouble())

    /**
     * Thumb centres are inset by thumbRadius, so whole circles stay inside the padding at both
     * ends.
     */
    private fun toScreen(normalized: Double): Float =
        (paddingLeft + thumbRadius + normalized * (width - paddingLeft - paddingRight - 2 * thumbRadius)).toFloat()

    private fun toNormalized(x: Float): Double {
        val track = width - paddingLeft - paddingRight - 2 * thumbRadius
        // A view too narrow to hold a track maps every touch to 0.
        return if (track <= 0) 0.0 else ((x - paddingLeft - thumbRadius) / track).toDouble().coerceIn(0.0, 1.0)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Tall enough for one thumb diameter plus the vertical padding.
        val height = (2 * thumbRadius).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val y = height / 2f
        paint.strokeWidth = thumbRadius / 3
        paint.color = Color.LTGRAY
        // The full track is drawn in light grey first, then the selected span and both thumbs in
        // dark grey on top.
        canvas.drawLine(toScreen(0.0), y, toScreen(1.0), y, paint)
        paint.color = Color.DKGRAY
        canvas.drawLine(toScreen(normalizedMin), y, toScreen(normalizedMax), y, paint)
        canvas.drawCircle(toScreen(normalizedMin), y, thumbRadius, paint)
        canvas.drawCircle(toScreen(normalizedMax), y, thumbRadius, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false leaves the gesture unconsumed, so a disabled bar gets no later events.
        if (!isEnabled) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Equal distances take the max thumb while both sit at the start, else the min one.
                val toMin = abs(event.x - toScreen(normalizedMin))
                val toMax = abs(event.x - toScreen(normalizedMax))
                // While both thumbs sit at 0, the min thumb could not move at all, since it cannot
                // go below 0 or past the max.
                draggingMin = toMin < toMax || (toMin == toMax && normalizedMax > 0.0)
                // Keeps a scrolling parent from taking over the gesture during a drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                isPressed = true
            }
            MotionEvent.ACTION_MOVE -> {
                moveThumb(event.x)
                if (notifyWhileDragging) notifyChanged()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The last position counts too, so the thumb lands where the finger lifted.
                moveThumb(event.x)
                draggingMin = null
                isPressed = false
                notifyChanged()
            }
        }
        // Consuming every event, ACTION_DOWN included, is what keeps the later moves coming to
        // this view.
        return true
    }

    private fun moveThumb(x: Float) {
        val normalized = toNormalized(x)
        when (draggingMin) {
            // Bounded by the other thumb, so a thumb dragged past it stops on it.
            true -> normalizedMin = normalized.coerceAtMost(normalizedMax)
            false -> normalizedMax = normalized.coerceAtLeast(normalizedMin)
            // Without a chosen thumb, the position is dropped and nothing is redrawn.
            null -> return
        }
        invalidate()
    }

    private fun notifyChanged() {
        listener?.onRangeSeekBarValuesChanged(this, selectedMinValue, selectedMaxValue)
    }
}
