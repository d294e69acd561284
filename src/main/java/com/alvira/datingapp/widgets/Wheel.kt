package com.alvira.datingapp.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.RotateAnimation
import com.alvira.datingapp.network.response.model.GameData
import com.alvira.datingapp.network.response.model.GameWinData
import kotlin.random.Random
import app.resids.ColorResources
import resids.ThemeAttrs
import resids.WheelStyleable
import utils.PaintUtils

/**
 * Wheel component of the game
 */
class Wheel(context: Context, attrs: AttributeSet?, defStyleAttr: Int):
    WheelBase(context, attrs, defStyleAttr) {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    private var itemCount: Int = 0
    private var sliceAngle: Float = 0f

    // control
    private var spinning: Boolean = false
    private var pressed: Boolean = false

    // design
    private var textSize: Float = 12F

    // other
    private val inset: Float = 8F
    private var wheelRect: RectF? = null
    private val rimPaint: Paint
    private val primaryPaint: Paint
    private val secondaryPaint: Paint
    private val primaryTextPaint: Paint
    private val secondaryTextPaint: Paint

    /**
     * Inner rect of the wheel
     */
    private var innerRect: RectF? = null

    /**
     * FrameLayout skips onDraw by default, so drawing has to be switched on for the wheel to
     * appear.
     */
    init {
        // prepare the view
        setWillNotDraw(false)
        // resolve attributes
        val ta = context.theme.obtainStyledAttributes(attrs, WheelStyleable.Wheel, 0, 0)
        // load the colors
        try {
            // primary color
            val primary: Int = ta.getColor(WheelStyleable.Wheel_wheelPrimaryColor, PaintUtils.getColor(context, ThemeAttrs.colorPrimary, Color.BLACK))
            // Each color falls back to a theme or app resource when the layout gives no attribute.
            val secondary: Int = ta.getColor(WheelStyleable.Wheel_wheelSecondaryColor, context.getColor(ColorResources.background))
            val textPrimary: Int = ta.getColor(WheelStyleable.Wheel_wheelTextPrimaryColor, context.getColor(ColorResources.textPrimary))
            val textSecondary: Int = ta.getColor(WheelStyleable.Wheel_wheelTextSecondaryColor, context.getColor(ColorResources.textSecondary))
            // paint with primary color
            primaryPaint = Paint()
            primaryPaint.color = primary
            primaryPaint.isAntiAlias = true
            primaryPaint.style = Paint.Style.FILL
            // paint with secondary color
            secondaryPaint = Paint()
            secondaryPaint.color = secondary
            secondaryPaint.isAntiAlias = true
            secondaryPaint.style = Paint.Style.FILL
            // rim paint
            rimPaint = Paint()
            rimPaint.color = secondary
            rimPaint.isAntiAlias = true
            rimPaint.style = Paint.Style.FILL
            // The shadow blur of 4 stays within the 5 px margin that onDraw leaves around the
            // wheel.
            rimPaint.setShadowLayer(4F, 0F, 0F, Color.BLACK)
            // paint text for the view
            primaryTextPaint = Paint()
            primaryTextPaint.color = textPrimary
            primaryTextPaint.typeface = Typeface.DEFAULT
            primaryTextPaint.textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                textSize, context.resources.displayMetrics)
            primaryTextPaint.isAntiAlias = true
            primaryTextPaint.textAlign = Paint.Align.CENTER
            // for second text
            secondaryTextPaint = Paint()
            secondaryTextPaint.color = textSecondary
            secondaryTextPaint.typeface = Typeface.DEFAULT
            secondaryTextPaint.textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                textSize, context.resources.displayMetrics)
            secondaryTextPaint.isAntiAlias = true
            secondaryTextPaint.textAlign = Paint.Align.CENTER
        } finally {
            // recycle
            ta.recycle()
        }
    }

    override fun onDataChanged(data: GameData) {
        // change the slice angles
        if (!spinning) {
            // get new values
            itemCount = data.items.count()
            // For example, 12 items give 30 degrees per slice. With no items the loop in onDraw
            // does not run, so the infinite angle is never drawn.
            sliceAngle = 360F / itemCount

            // font size
            textSize = when {
                // Fewer items mean wider slices, so the label size shrinks only as the count
                // grows. This field feeds the label offset in onDraw.
                itemCount >= 24 -> 6F
                itemCount >= 20 -> 8F
                itemCount >= 15 -> 10F
                else -> 12F
            }

            // change the view's appearance
            invalidate()
        }
    }

    override fun spinTo(power: Float, winData: GameWinData) {
        // if we are already spinning, do not spin it
        // again (multi-time click)
        if (spinning) {
            // spinning stays true until onAnimationEnd, so repeated calls during a spin do
            // nothing.
            return
        }

        // index of one of the matching items, -1 if none matches
        val index = data.items.indexOf(
            data.items
                .filter {
                    // When several items match, shuffled() picks one of them at random. With no
                    // match, indexOf(null) gives -1: no spin starts and the win is reported at once.
                    it.type == winData.type &&
                    it.amount == winData.amount
                }
                .shuffled()
                .getOrNull(0)
        )
        // rotate (power * 10) whole circles and on to the won item
        if (index >= 0) {
            // we are spinning
            spinning = true
            // data listener
            notifySpinStarted()
            // random range for the angle calculation
            val randomRange = Random.nextFloat()
            // calculation
            val targetDegreeRandom = (
                // offset of the won item
                270 - (index * sliceAngle + (randomRange.coerceAtLeast(0.1F).coerceAtMost(0.9F) * sliceAngle)) +
                // half a slice
                sliceAngle / 2)+
                // whole circles: power value * 10
                (360 * (power * 10).toInt())
            // rotate the wheel
            val rotationAnimation = RotateAnimation(0F, targetDegreeRandom, RotateAnimation.RELATIVE_TO_SELF, 0.5F, RotateAnimation.RELATIVE_TO_SELF, 0.5F)
            // For example, power 0.5 gives 6000 ms. Coercing the random value to 0.1..0.9 keeps
            // the stop point away from slice edges. With 30-degree slices, index 2, random 0.5 and
            // power 0.5, the target is 270 - (60 + 15) + 15 + 360 * 5 = 2010 degrees. 270 is the
            // top of the canvas.
            rotationAnimation.duration = (5000 + 2000 * power).toLong()
            rotationAnimation.interpolator = DecelerateInterpolator(1.5F)
            // Keeps the final angle after the animation ends. Every spin starts again from 0
            // degrees, not from the last resting angle.
            rotationAnimation.fillAfter = true
            // animation listener
            rotationAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {
                    // noop
                }

                override fun onAnimationStart(animation: Animation?) {
                    // noop
                }

                // The won item is reported before spinning is cleared.
                override fun onAnimationEnd(animation: Animation?) {
                    // notify the won item
                    notifyItemWon(data.items[index])
                    // change status
                    spinning = false
                }
            })
            // start the rotation animation
            startAnimation(rotationAnimation)
        } else {
            notifyItemWon(winData)
        }
    }

    /**
     * Lazy-init inner rect
     */
    fun getInnerRect(): RectF {
        // return rect
        if (innerRect == null) {
            // Computed once from the view size at the first call. It covers the middle 30% of the
            // width and height.
            innerRect = RectF(
                width * .35F,
                height * .35F,
                width * .65F,
                height * .65F
            )
        }
        return innerRect!!
    }

    override fun onDraw(canvas: Canvas) {
        // draw wheel elements
        val width: Float = width.toFloat() - 10F
        // 5 px is left on every side and added back to the centre, keeping the wheel and rim
        // shadow inside the view.
        val height: Float = height.toFloat() - 10F

        // center points
        val centerX = width / 2F + 5F
        val centerY = height / 2F + 5F

        // wheel rect
        if (wheelRect == null) {
            // Cached on the first draw.
            wheelRect = RectF(5F, 5F, width + 5F, height + 5F)
        }

        // draw the wheel base
        canvas.drawCircle(centerX, centerY, width / 2F, rimPaint)
        // itemCount is 0 until game data is set, so the lateinit data is not read before that.
        for (i in 0 until itemCount) {
            // rotate the canvas
            canvas.save()
            // Slice i is centred on i * sliceAngle degrees, clockwise from the 3 o'clock
            // direction. The arc below spans half a slice each side of it.
            canvas.rotate(i * sliceAngle, centerX, centerY)
            // draw the wheel arc
            canvas.drawArc(
                wheelRect!!.left + inset,
                wheelRect!!.top + inset,
                wheelRect!!.right - inset,
                wheelRect!!.bottom - inset,
                0f + (-1 * sliceAngle / 2),
                sliceAngle,
                true,
                if (i % 2 == 0) primaryPaint else secondaryPaint
            )
            // draw text
            canvas.drawText(
                data.items[i].text,
                width * 0.85F,
                height / 2 + (sliceAngle / 2 / 2) + textSize,
                if (i % 2 == 0) primaryTextPaint else secondaryTextPaint
            )
            // restore
            canvas.restore()
        }

        // inner rect
        canvas.drawCircle(centerX, centerY, (getInnerRect().right - getInnerRect().left) / 2F, rimPaint)
        // Drawn inset by half of inset on each side, so a ring of rimPaint shows around the
        // button.
        canvas.drawCircle(centerX, centerY, (getInnerRect().right - getInnerRect().left - inset) / 2F, primaryPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // it is always square view
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // ignore missing events and taps while
        // spinning already (multi tap)
        if (event == null || spinning) {
            // Events are still consumed while spinning so that nothing below receives them.
            return true
        }
        // handle the event
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // remember whether the press started on the inner cycle (spin button)
                val rect = getInnerRect()
                // A tap counts only if it both starts and ends inside the inner rect.
                pressed = event.x >= rect.left && event.x <= rect.right &&
                        event.y >= rect.top && event.y <= rect.bottom
            }
            MotionEvent.ACTION_UP -> {
                // in region, execute the listener
                val rect = getInnerRect()
                if (pressed && event.x >= rect.left && event.x <= rect.right &&
                    event.y >= rect.top && event.y <= rect.bottom) {
                    // Taps always report power 1.
                    notifyTapped(1f)
                }
            }
        }
        // consume the event
        return true
    }
}
