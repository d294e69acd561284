/*
 * Shows a stack of user cards whose topmost child can be dragged off to the left, right or top, or
 * sent off by the buttons inside each card, and reports progress and outcomes to a DragListener. A
 * gesture flows from onTouchEvent through onTouchDown, onTouchMove and onTouchUp into animateOut,
 * while swipe enters animateOut directly. draggedView and dragging are the shared state that lets
 * only one card move at a time. The items list and the child views stay aligned: the top child
 * shows items[0] and the one beneath it shows items[1]. Each finished swipe drops both, inserts
 * the next card at the bottom and asks for more data when few users remain.
 */
package com.alvira.datingapp.widgets

import android.animation.Animator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import app.cards.MiniCardHolder
import app.cards.SimpleCardHolder
import app.cards.UserCardHolder
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.ViewSettings
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.core.App
import app.enums2.CardStyle
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import app.resids.LayoutIds
import app.resids.ViewIds

class DragLayout(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    /**
     * Position of the card when the drag began; reset to zero once the animation ends.
     */
    private var originX: Float = 0f
    private var originY: Float = 0f

    /**
     * Distance from the card's top-left corner to the finger, kept so the card does not jump under
     * the finger while moving.
     */
    private var touchOffsetX: Float = 0f
    private var touchOffsetY: Float = 0f

    /**
     * Holds the same down point as downX/downY; this pair feeds the release distance, the other
     * the drag direction and rotation.
     */
    private var startX: Float = 0f
    private var startY: Float = 0f

    private var downX: Float = 0f
    private var downY: Float = 0f

    /**
     * Feeds tap detection, drag speed and the elapsed time passed to onDrag.
     */
    private var downTime: Long = 0
    /**
     * True from the grab or button press until animateOut finishes; while set, new grabs and
     * button swipes are ignored.
     */
    private var dragging: Boolean = false

    private var draggedView: View? = null
    private var dragListener: DragListener? = null

    /**
     * Users still to show; index 0 is the user on the top card.
     */
    private val items = ArrayList<User>()
    private val viewSettings: ViewSettings =
        App.getAppContext(context).viewSettings


    private fun onTouchDown(event: MotionEvent) {

        if (childCount > 0) {
            // The top card is the last child because addCardView inserts each new card at position
            // 0.
            val topChild = getChildAt(childCount - 1)
            if (draggedView == null && !dragging) {
                // A drag starts only when the touch lands inside the top card's bounds and no
                // other card is still moving.
                if (event.x >= topChild.x && event.x <= topChild.x + topChild.width && event.y >= topChild.y && event.y <= topChild.y + topChild.height) {

                    dragging = true

                    draggedView = topChild

                    originX = topChild.x
                    originY = topChild.y

                    touchOffsetX = event.x - originX
                    touchOffsetY = event.y - originY

                    downX = event.x
                    downY = event.y
                    downTime = System.currentTimeMillis()

                    startX = event.x
                    startY = event.y
                }
            }
        }
    }

    private fun onTouchMove(event: MotionEvent) {
        // Moves are ignored when the down event missed the card.
        val dv = draggedView ?: return

        dv.x = event.x - touchOffsetX
        dv.y = event.y - touchOffsetY

        // The card's half height uses integer division. For an 800 px card grabbed at its top
        // edge, inclination is 30 / 400 = 0.075, so |0 - 400| * 0.075 = 30. In a 1000 px wide
        // layout, a 500 px sideways move then gives 30 / 1000 * 500 = 15 degrees.
        val inclination = 30.0f / (dv.height / 2)
        var rotation = Math.abs(touchOffsetY - dv.height / 2) *
                inclination /
                width *
                Math.abs(downX - event.x)
        if (event.x <= downX) {
            rotation *= -1
        }

        // A grab below the middle flips the sign again, so such a card tilts the opposite way.
        if (touchOffsetY > dv.height / 2) {
            rotation *= -1
        }
        dv.rotation = rotation

        val refPercentArea: Float
        val refDirection: SwipeDirection

        // For a card 800 px wide at x = -200, the left share is 200 / 400 * 100 = 50 percent; the
        // share caps at 100 once half the card is out.
        if (dv.x < 0 && dv.x <= dv.y) {
            refPercentArea = min(100.0f, abs(dv.x) / (dv.width / 2) * 100)
            refDirection = SwipeDirection.LEFT

        } else if (dv.x + dv.width > width && dv.x + dv.width - width >= abs(dv.y)) {
            refPercentArea = min(100.0f, (dv.x + dv.width - width) / (dv.width / 2) * 100)
            refDirection = SwipeDirection.RIGHT

        } else if (dv.y < 0) {
            refPercentArea = min(100.0f, abs(dv.y) / (dv.height / 2) * 100)
            refDirection = SwipeDirection.UP

        } else {
            // A card still inside the left, right and top edges sends no onDrag.
            return
        }

        dragListener?.onDrag(System.currentTimeMillis() - downTime, refDirection, refPercentArea)
    }

    private fun onLeftButtonClick(view: View) {
        swipe(SwipeDirection.LEFT)
    }

    private fun onUpButtonClick(view: View) {
        swipe(SwipeDirection.UP)
    }

    private fun onRightButtonClick(view: View) {
        swipe(SwipeDirection.RIGHT)
    }

    private fun animateOut(
        targetTranslationXPos: Float,
        targetTranslationYPos: Float,
        dragSpeed: Double,
        targetRotation: Float,
        direction: SwipeDirection
    ) {
        // A BACK animation only returns the card and must not consume an item.
        val cropPlace = direction == SwipeDirection.BACK

        // Every caller sets draggedView before calling.
        val dv = draggedView!!

        // The duration is the straight distance to the target divided by twice the speed, clamped
        // to 200 to 800 ms. A 600 px path at the buttons' speed of 1.5 takes 600 / 3 = 200 ms.
        dv.animate()
            .translationX(targetTranslationXPos)
            .translationY(targetTranslationYPos)
            .rotation(targetRotation)
            .setDuration(
                max(
                    200.0,
                    min(
                        (sqrt(
                            (dv.x - targetTranslationXPos).toDouble().pow(2.0) + (dv.y - targetTranslationYPos).toDouble()
                                .pow(2.0)
                        ) / (dragSpeed * 2)), 800.0
                    )
                ).toLong()
            ).setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {

                }

                override fun onAnimationEnd(animation: Animator) {

                    if (items.isNotEmpty()) {
                        if (!cropPlace) {
                            // The listener gets items[0] before it is removed, while it still
                            // matches the card being removed.
                            dragListener?.onSwipe(direction, items[0])
                            // Remove the swiped user from the list
                            items.removeAt(0)
                            // Removing top card layout from the screen
                            removeView(dv)

                            // Adding new layout of card to the bottom
                            if (items.size > 1) {
                                // After the removal, the former second user is items[0] and
                                // already on screen, so the new bottom card shows items[1].
                                addCardView(1)
                            }

                            if (items.size < 5) {
                                dragListener?.onLoadMore()
                            }
                        }
                    } else {
                        // With no items left, the stack is cleared and more data is requested.
                        dragListener?.onLoadMore()

                        removeAllViews()
                    }

                    // This reset runs for every direction, including BACK, and reopens grabs and
                    // button swipes.
                    draggedView = null

                    originX = 0.0f
                    originY = 0.0f

                    dragging = false

                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationRepeat(animation: Animator) {

                }
            }).start()

    }

    private fun onTouchUp(event: MotionEvent) {
        val dv = draggedView ?: return

        val distance = sqrt(
            (event.y.toDouble() - startY).pow(2.0) +
                    (event.x.toDouble() - startX).pow(2.0)
        )

        // Speed in pixels per millisecond over the whole gesture.
        val dragSpeed =
            distance / (System.currentTimeMillis() - downTime)

        var xPos = 0f
        var yPos = 0f

        var targetRotation = 0f

        // The direction stays BACK, sending the card back to its place, when the release is a tap
        // or fails both swipe tests below.
        var refDirection = SwipeDirection.BACK

        // Check for click action
        if (System.currentTimeMillis() - downTime < 200 && distance < 50) {

            // Report click
            if (items.isNotEmpty()) {
                dragListener?.onCardClick(items[0])

            }

        } else {
            // Check for dragging actions
            val horizontalDir = event.x - downX
            val verticalDir = downY - event.y
            val horizontalDistance = abs(horizontalDir)
            val verticalDistance = abs(verticalDir)



            // Horizontal wins when the move is at least as wide as tall and one more test passes:
            // it covers 10 percent of the width and ends in the outer tenth on either side, or it
            // reaches 2 px/ms, or it covers a third of the width. In a 1080 px layout, a slow 400
            // px drag passes because 400 >= 360.
            if (horizontalDistance >= verticalDistance &&
                (horizontalDistance >= width * 0.1 &&
                        (event.x <= width * 0.1 || event.x >= width * 0.9) ||
                        dragSpeed >= 2 ||
                        horizontalDistance >= width / 3)
            ) {
                // The card's diagonal, for example 1000 for a 600 x 800 card, signed by the drag
                // direction, sets the horizontal target.
                xPos = if (horizontalDir > 0) {
                    sqrt(dv.width.toDouble().pow(2.0) + dv.height.toDouble().pow(2.0)).toFloat()
                } else {
                    -1 * sqrt(dv.width.toDouble().pow(2.0) + dv.height.toDouble().pow(2.0)).toFloat()
                }
                // The vertical target continues the drag's slope over the remaining horizontal
                // travel and adds the drag's own vertical offset.
                yPos = (xPos - dv.x) / (event.x - downX) * (event.y - downY) + (event.y - downY)
                // The tilt grows in proportion to the travel still left.
                targetRotation = dv.rotation / horizontalDistance * abs(xPos - dv.x)

                refDirection =
                    if (xPos > 0) SwipeDirection.RIGHT else SwipeDirection.LEFT

            } else if (verticalDir >= 0f &&
                (horizontalDistance >= height * 0.05 && event.y <= height * 0.1 ||
                        dragSpeed >= 2 ||
                        verticalDir >= height / 3) ||
                dv.y <= dv.height / -2.0f
            ) {
                // Up is chosen for an upward release that moved 5 percent of the height sideways
                // and ended in the top tenth, reached 2 px/ms, or rose a third of the height. It
                // is also chosen in either direction whenever the card's top sits half its height
                // above the layout.
                yPos = -1 * sqrt(dv.width.toDouble().pow(2.0) + dv.height.toDouble().pow(2.0)).toFloat()
                xPos = (yPos - dv.y) / (event.y - downY) * (event.x - downX) + (event.x - downX)
                targetRotation = dv.rotation / verticalDir * abs(yPos - dv.y)

                refDirection = SwipeDirection.UP

            }
        }

        animateOut(xPos, yPos, dragSpeed, targetRotation, refDirection)
    }


    fun addItems(data: List<User>) {
        // Only a list that was empty creates views. Since each card is inserted at the bottom,
        // items[0] ends on top and items[1] beneath it.
        val wasEmpty = items.isEmpty()
        items.addAll(data)

        if (wasEmpty) {
            addCardView(0)
            addCardView(1)
        }

    }

    fun clearItems() {
        items.clear()
        removeAllViews()
    }

    fun swipe(direction: SwipeDirection) {
        // Button swipes use a fixed speed of 1.5, so their duration depends only on distance.
        if (childCount > 0 && !dragging) {
            draggedView = getChildAt(childCount - 1)
            dragging = true

            when (direction) {
                SwipeDirection.LEFT -> {
                    // Left and right send the card one and a half card widths past the edge,
                    // tilted 45 degrees.
                    val xPos: Float = -1.5f * draggedView!!.width
                    val yPos: Float = draggedView!!.y
                    val targetRotation = -45.0f

                    animateOut(xPos, yPos, 1.5, targetRotation, direction)
                }
                SwipeDirection.RIGHT -> {
                    val xPos: Float = width + 1.5f * draggedView!!.width
                    val yPos: Float = draggedView!!.y
                    val targetRotation = 45.0f

                    animateOut(xPos, yPos, 1.5, targetRotation, direction)
                }
                SwipeDirection.UP -> {
                    val xPos: Float = draggedView!!.x
                    val yPos = -1.5f * draggedView!!.height
                    val targetRotation = 0.0f

                    animateOut(xPos, yPos, 1.5, targetRotation, direction)
                }
                else -> {
                    // BACK or any other value leaves the stack untouched and releases the lock.
                    draggedView = null
                    dragging = false
                }
            }


        }

    }

    /**
     * Adds new card to the bottom of the container
     * @param index index of the user in the list to show on the new card.
     */
    private fun addCardView(index: Int) {
        // Once 10 cards exist, further calls add nothing.
        if (childCount < 10) {
            val viewLayout =
                LayoutInflater.from(context)
                    .inflate(
                        if (viewSettings.cardStyle == CardStyle.CARD2) {
                            LayoutIds.card2
                        } else {
                            LayoutIds.card
                        }, this, false
                    )

            viewLayout.findViewById<FloatingActionButton>(
                if (viewSettings.cardStyle == CardStyle.CARD2) {
                    ViewIds.card2LeftButton
                } else {
                    ViewIds.cardLeftButton
                }
            ).setOnClickListener { v -> onLeftButtonClick(v) }

            viewLayout.findViewById<FloatingActionButton>(
                if (viewSettings.cardStyle == CardStyle.CARD2) {
                    ViewIds.card2UpButton
                } else {
                    ViewIds.cardUpButton
                }
            ).setOnClickListener { v -> onUpButtonClick(v) }

            viewLayout.findViewById<FloatingActionButton>(
                if (viewSettings.cardStyle == CardStyle.CARD2) {
                    ViewIds.card2RightButton
                } else {
                    ViewIds.cardRightButton
                }
            ).setOnClickListener { v -> onRightButtonClick(v) }

            // When index is past the list, the card is still added but left unbound.
            if (items.size > index) {
                val cardHolder: UserCardHolder = if (viewSettings.cardStyle == CardStyle.CARD2) {
                    SimpleCardHolder(
                        context,
                        viewSettings,
                        viewLayout,
                        true
                    )
                } else {
                    MiniCardHolder(
                        context,
                        viewSettings,
                        viewLayout,
                        true
                    )
                }
                cardHolder.bind(items[index])

                // Blocking click event at the card
                viewLayout.setOnClickListener(null)

                viewLayout.isClickable = false
            }

            // Position 0 puts the card beneath every existing card.
            this.addView(viewLayout, 0)

        }
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        // capture the event here
        if (ev != null) {
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> onTouchDown(ev)
                MotionEvent.ACTION_MOVE -> onTouchMove(ev)
                MotionEvent.ACTION_UP -> onTouchUp(ev)
                // A cancelled drag returns the card to its place.
                MotionEvent.ACTION_CANCEL -> if (draggedView != null) animateOut(0f, 0f, 1.5, 0f, SwipeDirection.BACK)
            }
        }

        // Returning true keeps the move, up and cancel events of the gesture coming to this view.
        return true
    }

    fun setDragListener(listener: DragListener) {
        dragListener = listener
    }
}
