/*
 * Routes navigation requests to NavigatorEvent.post, which puts them on the event bus.
 */
package navigation

import app.enums2.Destination
import events.NavigatorEvent

object Navigator {
    fun navigate(target: Destination, param: String?) = NavigatorEvent.post(target, param)
}
