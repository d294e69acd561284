/*
 * Makes a ticker history panel open and close by dragging or tapping its visible arrow. When
 * tickerBottom is set, the whole container slides vertically between topY and bottomY. Otherwise
 * its height grows and shrinks between collapsedHeight and expandedHeight. onTouch moves the panel
 * with the finger and records the drag speed and direction across events. On release, a short
 * press toggles the panel, while a longer drag animates it toward the state implied by the last
 * move. expanded holds the target state and wasExpanded the state last animated to.
 */
package app.cards

import android.animation.ValueAnimator
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import app.resids.R
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * topY and bottomY bound the panel's travel; when tickerBottom is set, init lowers topY by the
 * drag handle's height.
 */
class HistoryDragListener
    (
        private val container: View,
        private var topY: Float,
        private var bottomY: Float,
        private val tickerBottom: Boolean,
    ) : View.OnTouchListener {
        // Both heights are read from view sizes inside init, so the arrow and handle must already
        // be laid out, or they count as 0.
        private val collapsedHeight: Int
        private val expandedHeight: Int
        private var expanded = false
        // toggle() flips this value rather than expanded, because MOVE events keep rewriting
        // expanded during a press.
        private var wasExpanded = false
        private var downTime: Long = 0
        private var lastRawY = 0f
        private var lastEventTime: Long = 0
        private var velocity = 0f

        init {
            val toggleView = container.findViewById<LinearLayout>(R.id.history_content)
            val toggleUpArrow = toggleView.findViewById<ImageView>(R.id.history_arrow_up)
            val toggleDownArrow = toggleView.findViewById<ImageView>(R.id.history_arrow_down)
            if(tickerBottom) {
                toggleUpArrow.visibility = View.VISIBLE
                toggleDownArrow.visibility = View.GONE
            }
            else {
                toggleUpArrow.visibility = View.GONE
                toggleDownArrow.visibility = View.VISIBLE
            }
            val topDragHandle = container.findViewById<View>(R.id.history_handle_top)
            val bottomDragHandle = container.findViewById<View>(R.id.history_handle_bottom)
            if(tickerBottom) {
                topDragHandle.visibility = View.VISIBLE
                bottomDragHandle.visibility = View.GONE
            }
            else {
                topDragHandle.visibility = View.GONE
                bottomDragHandle.visibility = View.VISIBLE
            }
            // Only the arrow and handle matching the orientation stay visible, and only that arrow
            // gets touch events.
            val toggleArrow = if(tickerBottom) toggleUpArrow else toggleDownArrow
            val dragHandle = if(tickerBottom) topDragHandle else bottomDragHandle
            if(tickerBottom) {
                // Example: topY 100, bottomY 900, handle 20 gives topY 80, so expandedHeight = 900
                // - 80 + 20 + 3 = 843.
                topY -= dragHandle.height
            }

            //the visible arrow receives the touch events
            toggleArrow.setOnTouchListener(this)
            // Example: arrow 40 and handle 20 give a collapsed height of 60.
            collapsedHeight = toggleArrow.height + dragHandle.height
            expandedHeight = (bottomY - topY + dragHandle.height).toInt() + 3
            // In bottom mode the panel keeps its full height and is placed so only collapsedHeight
            // shows above bottomY; in top mode it stays anchored at topY with collapsed height.
            setHeight(if(tickerBottom) expandedHeight else collapsedHeight)
            container.y = if(tickerBottom) (bottomY - collapsedHeight) else topY
        }

        // Saves the target as wasExpanded before animating, so a later tap flips from where the
        // panel was sent. Duration is distance divided by the last drag speed, clamped to 4..7 px
        // per ms.
        private fun animateToState() {
            wasExpanded = expanded
            if (tickerBottom) { //using y-axis animation
                val from = if (expanded) topY else bottomY
                val to = if (expanded) 3f else collapsedHeight.toFloat()
                //finger velocity in pixels per millisecond, clamped
                val speed = max(4f, min(7f, velocity))
                val dt = (abs(from - to - container.y) / speed).toLong()
                //use animate() method of view to animate position
                container.animate()
                    .y(if (expanded) topY - 3 else bottomY - collapsedHeight)
                    .setDuration(dt)
            } else {
                val to = (if (expanded) expandedHeight else collapsedHeight)
                //finger velocity in pixels per millisecond, clamped
                val speed = max(4f, min(7f, velocity))
                // Example: height 60 toward 843 at velocity 10, clamped to 7, gives 783 / 7 = 111
                // ms.
                val dt = (abs(container.layoutParams.height - to) / speed).toLong()
                //use a ValueAnimator to animate height
                val animator = ValueAnimator.ofInt(container.measuredHeight, to)
                animator.setDuration(dt)
                animator.addUpdateListener { setHeight(animator.animatedValue as Int) }
                animator.start()
            }
        }

        // Reassigning layoutParams, not only editing the field, is what requests a new layout.
        private fun setHeight(height: Int) {
            val params = container.layoutParams
            params.height = height
            container.layoutParams = params
        }

        private fun toggle() {
            expanded = !wasExpanded
            animateToState()
        }

        fun collapse() {
            expanded = false
            animateToState()
        }


        //method for implementing onTouchListener
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // Wall-clock milliseconds are used both for the tap threshold and for the speed
            // between events.
            val t = System.currentTimeMillis()
            if (event.action == MotionEvent.ACTION_DOWN) {
                downTime = t
            } else if (event.action == MotionEvent.ACTION_MOVE) {
                //slide the view according to position of finger
                if(tickerBottom) {
                    // Example: topY 80, bottomY 900, collapsed 60 and rawY 500 give y 440; y is
                    // always held within 77..840.
                    container.y = max(topY - 3, min(bottomY - collapsedHeight, event.rawY - collapsedHeight))
                }
                else {
                    setHeight(max(collapsedHeight, min(expandedHeight, (event.rawY - topY).toInt())))
                }
                //calculate speed of finger
                val dt = t - lastEventTime
                val dy = event.rawY - lastRawY
                // Pixels per millisecond since the previous event; lastRawY comes from that event,
                // including DOWN.
                velocity = abs(dy) / dt
                //the direction of the drag decides whether the slider expands
                expanded = (dy > 0) != tickerBottom
            } else if (event.action == MotionEvent.ACTION_UP) {
                // A press under 250 ms toggles even if it moved a little.
                if (t - downTime < 250) { //250 milliseconds is acceptable lag to be considered as a click
                    toggle()
                } else {
                    //let the raw velocity be used
                    //instead of just resetting position to fixed top or bottom
                    animateToState()
                }
            }
            // Updated for every action, so the first MOVE measures from the touch-down point.
            lastRawY = event.rawY
            lastEventTime = t
            // Consuming every event keeps the rest of the gesture on the arrow.
            return true
        }

    }
