/*
 * Draws a colored circle behind the button's icon: an outline of width border while idle, and
 * filled when selected or pressed. The icon is tinted with the circle color when idle and white
 * otherwise, so it stays visible on the fill. updateTint runs on every touch event and selection
 * change, and onDraw picks the circle style from the same two flags.
 */
package com.alvira.datingapp.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.alvira.datingapp.R

class RoundActionButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int = 0,
) : ImageView(context, attrs, defStyle) {

    private val paint: Paint = Paint()

    var border = 3f

    private var pressed = false

    init {
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.RoundActionButton, 0, 0)
        try {
            paint.isAntiAlias = true
            paint.color = a.getColor(R.styleable.RoundActionButton_color, ContextCompat.getColor(context, R.color.primary))
            border = a.getFloat(R.styleable.RoundActionButton_border, 3f)
        } finally {
            a.recycle()
        }

        updateTint()
    }

    private fun updateTint() {
        // mutate gives this view its own drawable state, so the color filter does not tint other
        // views that share the icon.
        val newDrawable = drawable.mutate()
        newDrawable.colorFilter = PorterDuffColorFilter(if (isSelected || pressed) Color.WHITE else paint.color, PorterDuff.Mode.SRC_IN)
        setImageDrawable(newDrawable)
    }

    override fun onDraw(canvas: Canvas) {
        var radius = width / 2f
        if (!isSelected && !pressed) {
            paint.strokeWidth = border
            paint.style = Paint.Style.STROKE
            // The stroke is centered on the path, so the radius shrinks by half the border to stay
            // inside the view: width 100 and border 4 give radius 48.
            radius -= border / 2

        } else {
            paint.strokeWidth = 0f
            paint.style = Paint.Style.FILL
        }

        canvas.drawCircle(width / 2f, height / 2f, radius, paint)

        super.onDraw(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only DOWN and MOVE count as pressed; UP, CANCEL and other actions release it.
        pressed = event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE
        updateTint()
        return super.onTouchEvent(event)
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        updateTint()
    }
}
