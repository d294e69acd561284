/*
 * Draws a numeric badge as a Drawable. setCount stores the count and asks for a redraw only when
 * the count changes, and draw paints a circle with centred text, both sized from the current
 * bounds.
 */
package com.alvira.datingapp.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import app.resids.ColorResources

/**
 * The count badge drawn in the badge layer of the drawer's menu icon: a filled circle in the
 * top-right corner with the count, nothing while the count is 0 or less.
 */
class CountBadgeDrawable(context: Context) : Drawable() {

    private var count = 0

    private val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(ColorResources.badge) }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(ColorResources.textPrimary)
        textAlign = Paint.Align.CENTER
    }

    fun setCount(count: Int) {
        if (count != this.count) {
            this.count = count
            invalidateSelf()
        }
    }

    override fun draw(canvas: Canvas) {
        if (count > 0) {
            // Sizes the badge from the bounds width. At 48 px wide, the radius is 12, the centre
            // sits 12 px in from the right and top edges, and the text size becomes 14.4.
            val radius = bounds.width() / 4f
            val cx = bounds.right - radius
            val cy = bounds.top + radius
            canvas.drawCircle(cx, cy, radius, badgePaint)
            textPaint.textSize = radius * 1.2f
            // Counts above 99 show as 99+. Moving the baseline down by a third of the text size
            // puts the digits roughly centred on cy.
            canvas.drawText(if (count > 99) "99+" else count.toString(), cx, cy + textPaint.textSize / 3, textPaint)
        }
    }

    override fun setAlpha(alpha: Int) {
        badgePaint.alpha = alpha
        textPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        // Only the circle takes the filter; the count text keeps its own colour.
        badgePaint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
