package com.alvira.datingapp.widgets

/**
 * Where a card of the DragLayout went; BACK returns it to its place.
 */
enum class SwipeDirection {
    LEFT, RIGHT, UP, BACK
}
