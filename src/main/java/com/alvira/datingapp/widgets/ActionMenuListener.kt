package com.alvira.datingapp.widgets

import app.enums2.Destination

/**
 * Told which target a FloatingActionMenu button was clicked for.
 */
interface ActionMenuListener {
    fun onTarget(target: Destination)
}
