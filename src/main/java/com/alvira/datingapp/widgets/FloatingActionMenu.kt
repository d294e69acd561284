/*
 * Lays out a row of floating action buttons, one per Destination, and tracks which one is
 * selected. targets grows in step with the child views, so index i in one matches index i in the
 * other; onItemClick, setSelectedIndex and setSelected rely on that. A click selects the matching
 * destination, retints every button and then notifies the ActionMenuListener.
 */
package com.alvira.datingapp.widgets

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.view.updateLayoutParams
import com.alvira.datingapp.storage.model.ViewSettings
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.core.App
import app.enums2.Destination
import app.resids.ColorResources

class FloatingActionMenu(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    private val viewSettings: ViewSettings = App.getAppContext(context).viewSettings
    private val targets = ArrayList<Destination>()

    private val unselectedColor = ContextCompat.getColor(context, ColorResources.fabUnselected)
    private val selectedColor = ContextCompat.getColor(context, ColorResources.fabSelected)

    /**
     * Starts at STREAM, so a STREAM button is tinted as selected when it is added before any other
     * selection.
     */
    private var selectedTarget: Destination = Destination.STREAM

    private var clickListener:ActionMenuListener? = null


    fun addTarget(destination: Destination) {
        targets.add(destination)
        // Only the size changes; the parent's own params keep their margins and gravity.
        updateLayoutParams { width = LayoutParams.MATCH_PARENT; height = LayoutParams.WRAP_CONTENT }
        val fab = BadgeFloatingActionButton(context)
        fab.setImageResource(Destination.getIconRes(destination))

        fab.setOnClickListener { view -> onItemClick(view)}

        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT)

        // These margins are raw pixels, not density-scaled.
        layoutParams.setMarginStart(16)
        layoutParams.setMarginEnd(16)

        fab.layoutParams = layoutParams
        updateButtonTint(fab, destination == selectedTarget)
        addView(fab)
    }

    fun setBadgeAt(index: Int, count: Int) {
        // Child indexes follow the order of addTarget calls; an out-of-range index does nothing
        // because getChildAt returns null.
        getChildAt(index)?.let { (it as BadgeFloatingActionButton).setBadgeCount(count) }
    }

    private fun onItemClick(view: View) {
        // The clicked button's position among the children gives its destination.
        val i = children.indexOf(view)
        val target = targets[i]
        setSelected(target)
        this.clickListener?.onTarget(target)
    }

    fun setSelectedIndex(index: Int) {
        setSelected(targets[index])
    }

    fun setSelected(target: Destination) {
        // Only a change retints, so selecting the current target again does nothing.
        if (selectedTarget != target) {
            selectedTarget = target
            for (i in 0 until childCount) {
                updateButtonTint(getChildAt(i) as FloatingActionButton,
                    targets[i] == target)
            }
        }
    }

    fun setClickListener(listener: ActionMenuListener) {
        clickListener = listener
    }

    /**
     * The two colours swap between icon and background, so the selected button shows inverted
     * colours.
     */
    private fun updateButtonTint(button: FloatingActionButton, selected: Boolean) {
        button.setImageTintList(ColorStateList.valueOf(
            if (selected) selectedColor else unselectedColor
        ))
        button.backgroundTintList = ColorStateList.valueOf(
            if (selected) unselectedColor else selectedColor
        )
    }
}
