package app.cards

import app.enums2.Destination

/**
 * Told which menu target was picked (drawer rows and the drawer header).
 */
interface MenuTargetListener {
    fun onTargetSelected(target: Destination)
}
