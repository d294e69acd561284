package com.alvira.datingapp.widgets

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.resids.DimenResources

/**
 * Item spacing decoration for grid view
 */
class ItemSpacingDecoration(private val context: Context):
    RecyclerView.ItemDecoration() {

    /**
     * Calculated spacing width from layout
     */
    private val spacing: Int = this.context.resources.getDimension(DimenResources.itemSpacing).toInt()

    /**
     * Overridden method from parent class for setting spacing
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // all paddings equal
        outRect.left = spacing
        // Every item gets spacing on all sides. Neighbours are therefore 2 * spacing apart, while
        // the outer edges get a single spacing. The dimension is truncated to whole pixels.
        outRect.top = spacing
        outRect.right = spacing
        outRect.bottom = spacing
    }
}
