// Stand-in for SpannedGridLayoutManager (com.arasthel.spannedgridlayoutmanager, not on Maven
// Central): a vertical grid of square cells, spans wide; each item takes the first free spot,
// row by row and left to right, where its SpanSize (width x height in cells) fits.
package com.arasthel.spannedgridlayoutmanager

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Each layout reruns place over all items against a table of taken cells, then clamps scroll. fill
 * then scraps every view and rebinds each item whose rows meet the viewport, and it does this on
 * each scroll step too.
 */
data class SpanSize(val width: Int, val height: Int)

/**
 * Orientation is stored but never read, so this grid is always vertical, while the library also
 * lays out horizontal grids.
 */
class SpannedGridLayoutManager(val orientation: Orientation, val spans: Int) : RecyclerView.LayoutManager() {
    enum class Orientation { VERTICAL }

    class SpanSizeLookup(private val lookupFunction: (Int) -> SpanSize) {
        fun getSpanSize(position: Int) = lookupFunction(position)
    }

    var spanSizeLookup: SpanSizeLookup? = null
        set(value) { field = value; requestLayout() }

    /** Each item's cells: left/right in columns, top/bottom in rows. */
    private var cells = listOf<Rect>()
    private var scroll = 0

    val firstVisiblePosition: Int get() = if (childCount == 0) -1 else getPosition(getChildAt(0)!!)
    val lastVisiblePosition: Int get() = if (childCount == 0) -1 else getPosition(getChildAt(childCount - 1)!!)

    override fun generateDefaultLayoutParams() =
        RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun canScrollVertically() = true

    private val cellSize get() = (width - paddingLeft - paddingRight) / spans

    private fun maxScroll() = maxOf(0, (cells.maxOfOrNull { it.bottom } ?: 0) * cellSize - (height - paddingTop - paddingBottom))

    private fun place(count: Int): List<Rect> {
        val taken = ArrayList<BooleanArray>()
        fun fits(row: Int, col: Int, w: Int, h: Int) =
            (row until row + h).all { r -> r >= taken.size || (col until col + w).none { taken[r][it] } }
        return (0 until count).map { position ->
            val size = spanSizeLookup?.getSpanSize(position) ?: SpanSize(1, 1)
            val w = size.width.coerceIn(1, spans)
            val h = maxOf(1, size.height)
            var row = taken.indexOfFirst { r -> !r.all { it } }.let { if (it < 0) taken.size else it }
            var col: Int
            while (true) {
                col = (0..spans - w).firstOrNull { fits(row, it, w, h) } ?: -1
                if (col >= 0) break
                row++
            }
            while (taken.size < row + h) taken.add(BooleanArray(spans))
            for (r in row until row + h) for (c in col until col + w) taken[r][c] = true
            Rect(col, row, col + w, row + h)
        }
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        cells = place(state.itemCount)
        scroll = scroll.coerceIn(0, maxScroll())
        fill(recycler)
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val moved = (scroll + dy).coerceIn(0, maxScroll()) - scroll
        scroll += moved
        fill(recycler)
        return moved
    }

    override fun scrollToPosition(position: Int) {
        if (position in cells.indices) {
            scroll = cells[position].top * cellSize
            requestLayout()
        }
    }

    /** Lays out the items that show between scroll and scroll + height; the rest are recycled. */
    private fun fill(recycler: RecyclerView.Recycler) {
        detachAndScrapAttachedViews(recycler)
        val cell = cellSize
        val insets = Rect()
        cells.forEachIndexed { position, r ->
            val top = paddingTop + r.top * cell - scroll
            val bottom = paddingTop + r.bottom * cell - scroll
            if (bottom > 0 && top < height) {
                val view = recycler.getViewForPosition(position)
                addView(view)
                calculateItemDecorationsForChild(view, insets)
                view.measure(
                    View.MeasureSpec.makeMeasureSpec(r.width() * cell - insets.left - insets.right, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(r.height() * cell - insets.top - insets.bottom, View.MeasureSpec.EXACTLY),
                )
                layoutDecorated(view, paddingLeft + r.left * cell, top, paddingLeft + r.right * cell, bottom)
            }
        }
        for (holder in recycler.scrapList.toList()) recycler.recycleView(holder.itemView)
    }
}
