/*
 * Extends RecyclerView to report scroll direction changes and to ask for the next page near the
 * end of the list. On each scroll it reads the first and last visible positions from the recorded
 * SpannedGridLayoutManager or LinearLayoutManager. With any other manager both positions are -1,
 * so neither feature fires. loading is set true here when a page is requested, and stays true
 * until the owner clears it. allLoaded stops requests altogether.
 */
package com.alvira.datingapp.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.arasthel.spannedgridlayoutmanager.SpannedGridLayoutManager

class CustomRecyclerView(
    context: Context,
    attrs: AttributeSet
): RecyclerView(context, attrs) {
    private var linearLayoutManager: LinearLayoutManager? = null
    private var spannedLayoutManager: SpannedGridLayoutManager? = null
    private var loadNextListener: OnLoadNextListener? = null
    var loading = false
    var allLoaded = false
    /**
     * First visible position seen on the previous scroll, used to tell the direction.
     */
    private var firstVisiblePosition = 0
    private var scrollDirectionListener: OnScrollDirectionChangedListener? = null
    /**
     * Last reported direction; the same direction is not reported twice in a row.
     */
    private var lastScrollDirection: ScrollDirection? = null

    init {
        attachScrollListener()
    }

    private fun attachScrollListener() {
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val firstVisibleItem = when {
                    spannedLayoutManager != null -> {
                        spannedLayoutManager?.firstVisiblePosition ?: -1
                    }
                    linearLayoutManager != null -> {
                        linearLayoutManager?.findFirstVisibleItemPosition() ?: -1
                    }
                    else -> -1
                }

                val lastVisibleItem = when {
                    spannedLayoutManager != null -> {
                        spannedLayoutManager?.lastVisiblePosition ?: -1
                    }
                    linearLayoutManager != null -> {
                        linearLayoutManager?.findLastVisibleItemPosition() ?: -1
                    }
                    else -> -1
                }

                if (firstVisibleItem >= 0 && lastVisibleItem >= 0) {
                    when {
                        // DOWN when the first visible item moved ahead by two or more, or by one
                        // with dy over 20 px. For example, a move from 5 to 6 with dy 10 reports
                        // nothing, with dy 25 reports DOWN, and from 5 to 7 reports DOWN. Any
                        // decrease reports UP.
                        firstVisibleItem > firstVisiblePosition + 1 || (firstVisibleItem > firstVisiblePosition && dy > 20) -> {
                            dispatchScrollDirection(ScrollDirection.DOWN)
                        }
                        firstVisibleItem < firstVisiblePosition -> dispatchScrollDirection(ScrollDirection.UP)
                    }
                }

                // Stored even when it is -1, so the next valid position is compared with -1.
                firstVisiblePosition = firstVisibleItem

                if (lastVisibleItem > 0 && !loading && !allLoaded) {
                    val layoutManager = layoutManager
                    val visibleChildCount = (layoutManager?.childCount ?: 0)
                    // Adds the visible child count as a look-ahead. For example, last visible 40
                    // plus 10 children against 50 items gives 50 >= 50, so the next page is
                    // requested.
                    val lastItem = lastVisibleItem + visibleChildCount
                    if (lastItem >= (layoutManager?.itemCount ?: 0)) {
                        // Set before dispatching, so later scroll events don't request again until
                        // the owner clears loading.
                        loading = true
                        dispatchLoadNext()
                    }
                }
            }
        })
    }

    private fun dispatchLoadNext() {
        loadNextListener?.onLoadNext()
    }

    private fun dispatchScrollDirection(scrollDirection: ScrollDirection) {
        // With no listener nothing is recorded, so lastScrollDirection changes only while a
        // listener is set.
        scrollDirectionListener?.let { listener ->
            if (lastScrollDirection == scrollDirection)
                return
            lastScrollDirection = scrollDirection
            listener.onScrollDirectionChanged(scrollDirection)
        }
    }

    override fun setLayoutManager(layout: LayoutManager?) {
        super.setLayoutManager(layout)

        // SpannedGridLayoutManager is checked first, and a manager of neither type goes into
        // neither field.
        if (layout is SpannedGridLayoutManager) {
            spannedLayoutManager = layout
        } else if (layout is LinearLayoutManager) {
            linearLayoutManager = layout
        }
    }

    fun setOnLoadNextListener(onLoadNextListener: OnLoadNextListener) {
        loadNextListener = onLoadNextListener
    }

    fun setOnScrollDirectionChangedListener(onScrollDirectionChangedListener: OnScrollDirectionChangedListener) {
        scrollDirectionListener = onScrollDirectionChangedListener
    }

    interface OnLoadNextListener {
        fun onLoadNext()
    }

    interface OnScrollDirectionChangedListener {
        fun onScrollDirectionChanged(scrollDirection: ScrollDirection)
    }

    enum class ScrollDirection {
        UP, DOWN
    }
}
