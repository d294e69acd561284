/*
 * Every outgoing event is gated on App's tracking flag: logEvent and trackPurchase return without
 * doing anything while the flag is off, and otherwise write a log line and send an AdjustEvent.
 * track and trackRegistration only pass their arguments on to logEvent, and init and logError only
 * write to the log.
 */
package app.analytics

import analytics.AnalyticsEvent
import analytics.AnalyticsParam
import android.content.Context
import android.util.Log
import app.core.App
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.alvira.datingapp.storage.model.Purchase
import com.alvira.datingapp.storage.model.TrackDBItem
import com.alvira.datingapp.storage.model.User

/**
 * Logs the app's events and hands them on to Adjust, but only while the user allows tracking.
 */
abstract class Analytics {
    companion object {
        private const val TAG = "Analytics"

        fun init(context: Context) {
            Log.i(TAG, "Tracking " + if (App.from(context).isTrackingEnabled) "enabled" else "disabled")
        }

        fun logEvent(context: Context?, event: AnalyticsEvent, vararg params: AnalyticsParam) {
            // A null context also ends the call, since without one the App state and its tracking
            // flag cannot be read.
            if (context == null || !App.from(context).isTrackingEnabled) {
                return
            }
            val item = TrackDBItem()
            item[event.name] = arrayOf(*params)
            Log.i(TAG, item.json)
            // The enum constant's name serves as the Adjust event token, and each parameter
            // becomes a callback parameter; for example, REGISTRATION goes out with userId.
            val adjustEvent = AdjustEvent(event.name)
            for (param in params) {
                adjustEvent.addCallbackParameter(param.key(), param.value())
            }
            Adjust.trackEvent(adjustEvent)
        }

        fun track(context: Context?, event: AnalyticsEvent, vararg params: AnalyticsParam) = logEvent(context, event, *params)

        fun trackRegistration(context: Context, user: User) = logEvent(context, AnalyticsEvent.REGISTRATION, AnalyticsParam("userId", user.id))

        /**
         * The purchase goes to Adjust as revenue under its own event token.
         */
        fun trackPurchase(context: Context, purchase: Purchase) {
            val app = App.from(context)
            if (!app.isTrackingEnabled) {
                return
            }
            Log.i(TAG, purchase.trackingJson(app.getUserId()))
            // Unlike logEvent, this takes the token from the purchase itself, and the event
            // carries price and currency as revenue with no callback parameters.
            val event = AdjustEvent(purchase.adjustToken)
            event.setRevenue(purchase.price, purchase.currency)
            Adjust.trackEvent(event)
        }

        /**
         * Errors are logged whatever the tracking setting.
         */
        fun logError(context: Context, error: Throwable, message: String) {
            Log.e(TAG, message, error)
        }
    }
}
