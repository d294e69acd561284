/*
 * Draws a count badge, a shadowed filled circle with centered text, near the top-right corner of a
 * floating action button. setBadgeCount stores the count and redraws only on change. onDraw paints
 * the badge only for positive counts and caps the text at "99+".
 */
package com.alvira.datingapp.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.resids.ColorResources

class BadgeFloatingActionButton(context: Context): FloatingActionButton(context) {

    // badge number
    private var badgeCount = 0

    // badge design
    private val textOffset = 8f
    private val radius = 20f
    private val margin = 5f

    // paints
    private val badgePaint: Paint
    private val textPaint: Paint

    init {
        badgePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        badgePaint.color = getContext().getColor(ColorResources.badge)
        badgePaint.isAntiAlias = true
        badgePaint.style = Paint.Style.FILL
        badgePaint.setShadowLayer(2f, 0f, 0f, Color.GRAY)

        // draw this view in a software layer
        setLayerType(View.LAYER_TYPE_SOFTWARE, badgePaint)

        // init text paint
        textPaint = Paint()
        textPaint.color = getContext().getColor(ColorResources.textPrimary)
        textPaint.typeface = Typeface.DEFAULT
        // textOffset serves twice: here as an 8 dp text size converted to pixels, and in onDraw as
        // a raw pixel offset added to the text baseline.
        textPaint.textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            textOffset, context.resources.displayMetrics)
        textPaint.isAntiAlias = true
        textPaint.textAlign = Paint.Align.CENTER
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (badgeCount > 0) {
            var width: Float = width.toFloat()
            canvas.drawCircle(width - radius - margin, radius + margin, radius, badgePaint)
            val text: String = if (badgeCount > 99) "99+" else badgeCount.toString()
            // For width 100, the circle centre is at x 75, and "99+" is drawn at x 100 - 23 - 5 +
            // 2 = 74, with baseline y 20 + 8 + 5 = 33.
            width -= radius + text.length
            canvas.drawText(text, width - margin + 2, radius + textOffset + margin, textPaint)
        }
    }

    public fun setBadgeCount(count: Int) {
        // do not invalidate
        if (count == badgeCount) {
            return
        }
        badgeCount = count
        invalidate()
    }
}
