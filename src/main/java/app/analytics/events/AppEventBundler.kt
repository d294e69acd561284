/*
 * Builds the Bundle of parameters for an app event request: the event type and app id, plus a JSON
 * array of events for custom events. Logged events pass through EventDeactivation, then implicit
 * ones are dropped unless app settings enable implicit logging. Each method first asks CrashGuard
 * whether it is marked as crashing. It also hands any throwable to CrashGuard and returns null or
 * false instead of throwing.
 */
package app.analytics.events

import android.os.Bundle
import app.analytics.events.AppEvent.EventType
import crashguard.CrashGuard
import deactivation.EventDeactivation
import eventlog.LoggedEvent
import org.json.JSONArray
import settings.AppSettingsManager

internal object AppEventBundler {

    private val TAG = AppEvent::class.java.simpleName

    @JvmStatic
    fun buildParameters(eventType: EventType, applicationId: String, appEvents: List<LoggedEvent>): Bundle? {
        // Builds nothing while CrashGuard reports this class as crashing.
        if (CrashGuard.isCrashing(AppEventBundler::class.java)) return null

        try {
            val parameters = Bundle()
            parameters.putString("event", eventType.toString())
            parameters.putString("app_id", applicationId)
            if (EventType.CUSTOM_APP_EVENTS == eventType) {
                val customEventsJson = buildCustomEventsArray(appEvents, applicationId)
                // A custom request with no events left returns null. A null array makes !! throw,
                // which the catch also turns into null.
                if (customEventsJson!!.length() == 0) return null
                parameters.putString("custom_events", customEventsJson.toString())
            }
            return parameters
        } catch (e: Throwable) {
            CrashGuard.handleThrowable(e, AppEventBundler::class.java)
            return null
        }
    }

    private fun buildCustomEventsArray(appEvents: List<LoggedEvent>, applicationId: String): JSONArray? {
        if (CrashGuard.isCrashing(this)) return null
        try {
            val array = JSONArray()
            // EventDeactivation gets a new mutable list rather than the caller's list.
            val eventsOnDisk = appEvents.toMutableList()
            EventDeactivation.processEvents(eventsOnDisk)
            val shouldSendImplicitEvents = checkFeatureEnabled(applicationId)
            // Implicit events are only included when the app settings allow them
            for (appEvent in eventsOnDisk) {
                // Same as "not implicit, or implicit logging enabled".
                if (!appEvent.isImplicit() || appEvent.isImplicit() && shouldSendImplicitEvents) {
                    array.put(appEvent.getJson())
                }
            }
            return array
        } catch (e: Throwable) {
            CrashGuard.handleThrowable(e, this)
            return null
        }
    }

    /**
     * Returns false when CrashGuard reports crashing, when no settings are found, or when the
     * query throws.
     */
    private fun checkFeatureEnabled(applicationID: String): Boolean {
        if (CrashGuard.isCrashing(this)) return false
        try {
            val settings = AppSettingsManager.querySettings(applicationID, false)
            if (settings != null) return settings.isImplicitLoggingEnabled()
        } catch (e: Throwable) {
            CrashGuard.handleThrowable(e, this)
        }
        return false
    }
}
