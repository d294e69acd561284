/*
 * Draws a round progress indicator in four layers: a background disc, a pie wedge clockwise from
 * the top covering progress percent of the circle, an inner disc that leaves only a ring of the
 * wedge, and optional text. The view either spins, with startSpin rotating the whole view, or
 * counts down through a CircleCountdownTimer that gets this view and a listener. Both starts call
 * cancelCountdown first, so at most one timer is held. The companion functions write text and
 * progress on a given instance from outside.
 */
package com.alvira.datingapp.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.CountDownTimer
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import androidx.appcompat.widget.AppCompatImageView
import resids.CircleCountdownStyleable
import app.resids.ColorResources

class CircleCountdown @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
) : AppCompatImageView(context, attrs, defStyleAttr) {
    /**
     * Two-argument form used for inflation from layout XML, passing 0 as the default style
     * attribute.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    companion object {
        fun setText(targetView: CircleCountdown, value: String) {
            targetView.text = value
        }

        fun setProgress(targetView: CircleCountdown, value: Float) {
            targetView.progress = value
        }
    }

    private var text = ""
    /**
     * Percent of the circle to fill. onDraw sweeps 3.6 degrees per unit, so 75 gives a 270-degree
     * wedge.
     */
    private var progress = 75F
    /**
     * Pixel size from the attribute, default 40. The visible ring is half of it, because the inner
     * disc is shrunk by strokeWidth / 2.
     */
    private val strokeWidth: Int
    /**
     * Pixel size from the attribute, default 40. It sets how far below the centre the text
     * baseline sits.
     */
    private val textSize: Int
    private val innerPaint: Paint
    private val progressPaint: Paint
    private val backgroundPaint: Paint
    private val textPaint: Paint

    private var countdownTimer: CountDownTimer? = null

    init {
        // Reads only the given attrs and the theme; both default style arguments are 0 here.
        val typedArray = context.theme.obtainStyledAttributes(
                attrs,
                CircleCountdownStyleable.ATTRS,
                0,
                0
        )
        // Every read happens inside try, so the finally recycles the array even when a read
        // throws.
        try {
            // The inner, background and text colours fall back to DEFAULT_COLOR; only the progress
            // colour has a default of its own.
            val innerCircleColor = typedArray.getColor(
                    CircleCountdownStyleable.INNER_COLOR,
                context.getColor(ColorResources.DEFAULT_COLOR)
            )
            val progressColor = typedArray.getColor(
                    CircleCountdownStyleable.PROGRESS_COLOR,
                context.getColor(ColorResources.DEFAULT_PROGRESS_COLOR)
            )
            val backgroundCircleColor = typedArray.getColor(
                    CircleCountdownStyleable.BACKGROUND_COLOR,
                context.getColor(ColorResources.DEFAULT_COLOR)
            )
            val textColor = typedArray.getColor(
                    CircleCountdownStyleable.TEXT_COLOR,
                context.getColor(ColorResources.DEFAULT_COLOR)
            )
            textSize = typedArray.getDimensionPixelSize(
                    CircleCountdownStyleable.TEXT_SIZE,
                    40
            )
            strokeWidth = typedArray.getDimensionPixelSize(
                    CircleCountdownStyleable.STROKE_WIDTH,
                    40
            )
            innerPaint = Paint().apply {
                color = innerCircleColor
                isAntiAlias = true
                style = Paint.Style.FILL
            }

            progressPaint = Paint().apply {
                color = progressColor
                isAntiAlias = true
                style = Paint.Style.FILL
            }

            backgroundPaint = Paint().apply {
                color = backgroundCircleColor
                isAntiAlias = true
                style = Paint.Style.FILL
            }

            textPaint = Paint().apply {
                color = textColor
                typeface = Typeface.DEFAULT

                // The attribute is in pixels already; only the default of 40 counts as dp.
                textSize = typedArray.getDimension(CircleCountdownStyleable.TEXT_SIZE, TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        this@CircleCountdown.textSize.toFloat(),
                        context.resources.displayMetrics
                ))
                isAntiAlias = true
                textAlign = Paint.Align.CENTER
            }
        } finally {
            typedArray.recycle()
        }
    }

    /**
     * Cancels any countdown and clears the text, then fixes the wedge at 20, which is 72 degrees.
     * It then rotates the view about its centre at 800 ms per turn. With repeatCount 1000 the turn
     * plays 1001 times, about 800 seconds, and fillAfter keeps the last angle.
     */
    fun startSpin() {
        cancelCountdown()
        progress = 20F
        val animation: Animation = RotateAnimation(
                0f,
                360f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
        ).apply {
            duration = 800
            interpolator = LinearInterpolator()
            fillAfter = true
            repeatCount = 1000
        }
        startAnimation(animation)
    }

    /**
     * Cancels any spin or running timer before building the new one, so the old timer can't keep
     * driving the view.
     */
    fun startCountdown(duration: Long, listener: CountdownListener) {
        cancelCountdown()
        countdownTimer = CircleCountdownTimer(
                duration,
                this,
                listener
        ).also {
            it.start()
        }
    }

    /**
     * With no timer the let block is skipped. The animation is cleared and the text emptied either
     * way.
     */
    fun cancelCountdown() {
        clearAnimation()
        countdownTimer?.let {
            it.cancel()
            countdownTimer = null
        }
        text = ""
    }

    override fun onDraw(canvas: Canvas) {
        val centerX = width * 0.5f
        // Uses width for the vertical centre too, which matches the square size set in onMeasure.
        val centerY = width * 0.5f
        val radius = width * 0.5f
        canvas.drawCircle(
            centerX,
            centerY,
            radius,
            backgroundPaint
        )
        // The sweep starts at -90 degrees, the top of the circle, and useCenter true makes it a
        // wedge. For example, progress 50 sweeps 180 degrees and fills the right half.
        canvas.drawArc(
            0f,
            0f,
            width.toFloat(),
            width.toFloat(),
            -90f,
            3.6f * progress,
            true,
            progressPaint
        )
        // For example, width 200 and strokeWidth 40 give radius 100 and an inner radius of 80,
        // which leaves a 20-pixel ring.
        canvas.drawCircle(
                centerX,
                centerY,
                radius - strokeWidth / 2,
                innerPaint
        )
        if (!TextUtils.isEmpty(text)) {
            // The y value is the text baseline, placed textSize pixels below the centre.
            canvas.drawText(text, centerX, centerY + textSize, textPaint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Square view: the width spec is used for both dimensions
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
