// Stand-in for the app-events SDK's AppEvent (not here): its EventType names the kind of
// activity a batch of events is sent as.
package app.analytics.events

class AppEvent {
    enum class EventType {
        CUSTOM_APP_EVENTS
    }
}
