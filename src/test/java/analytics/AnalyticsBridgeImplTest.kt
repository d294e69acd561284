/*
 * Checks the analytics bridge. getInstance returns one bridge per process and subscribes it to
 * data-collection events only once. Logged events and user properties reach its measurement API
 * under "origin:name" keys. registerListener accepts one listener per known origin.
 */
package analytics

import appcore.AppInstance
import appcore.DataCollectionEvent
import events.EventSubscriber
import java.util.concurrent.Executor
import measurement.MeasurementApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnalyticsBridgeImplTest {

    @Test
    fun oneBridgePerProcessHandsEventsToTheMeasurementApi() {
        // Records each event type the bridge subscribes to, so the test can count subscriptions
        // across both getInstance calls.
        val subscribed = ArrayList<Class<*>>()
        val subscriber = object : EventSubscriber {
            override fun <T> subscribe(type: Class<T>, executor: Executor, handler: EventSubscriber.Handler<in T>) {
                subscribed.add(type)
            }
        }
        val context = RuntimeEnvironment.getApplication()
        val bridge = AnalyticsBridgeImpl.getInstance(AppInstance(true, false), context, subscriber)
        // The second call returns the same object and subscribes nothing more, so the list below
        // still holds a single entry.
        assertSame(bridge, AnalyticsBridgeImpl.getInstance(AppInstance(true, false), context, subscriber))
        assertEquals(listOf(DataCollectionEvent::class.java), subscribed)

        bridge.logEvent("app", "purchase", null)
        bridge.setUserProperty("app", "gender", "f")
        // The cast reaches the measurementApi field, which the bridge interface does not expose.
        // The logged event reads "app:purchase" followed by its parameters in brackets, empty for
        // this call.
        val api = (bridge as AnalyticsBridgeImpl).measurementApi
        assertEquals(listOf("app:purchase[]"), api.loggedEvents)
        assertEquals(mapOf("app:gender" to "f"), api.userProperties)
    }

    @Test
    fun onlyKnownOriginsTakeOneListenerEach() {
        val bridge = AnalyticsBridgeImpl(MeasurementApi())
        val listener = object : AnalyticsBridge.EventListener {}
        assertNotNull(bridge.registerListener("fiam", listener))
        // A second registration for the same origin returns null, so each origin holds at most one
        // listener.
        assertNull(bridge.registerListener("fiam", listener))
        assertNotNull(bridge.registerListener("clx", listener))
        // "app" is not one of the accepted origins, so even its first registration returns null.
        assertNull(bridge.registerListener("app", listener))
    }
}
