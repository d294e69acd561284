// Stand-in for the app-events SDK's event deactivation (not here): the server settings that
// name deactivated events are not here, so no event is removed.
package deactivation

import eventlog.LoggedEvent

object EventDeactivation {

    fun processEvents(events: MutableList<LoggedEvent>) {
    }
}
