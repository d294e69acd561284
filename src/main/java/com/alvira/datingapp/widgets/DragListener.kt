package com.alvira.datingapp.widgets

import com.alvira.datingapp.storage.model.User

/**
 * What a DragLayout reports about its top card.
 */
interface DragListener {
    /** A card dragged past an edge: milliseconds since touch down and percent toward a swipe. */
    fun onDrag(duration: Long, direction: SwipeDirection, progress: Float)

    fun onSwipe(direction: SwipeDirection, user: User?)

    /** Fewer than 5 cards are left. */
    fun onLoadMore()

    fun onCardClick(user: User)
}
