/*
 * Checks that LogDispatcher forwards each call to all installed sinks in their array order, and
 * that a tag set through tag() reaches a sink's debug call as explicitTag. The sinks array is
 * global, so the @After method empties it again.
 */
package torvatia

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class LogDispatcherTest {

    private class RecordingSink(private val name: String, private val out: MutableList<String>) : LogDispatcher.LogSink() {
        override fun debug(message: String, vararg args: Any?) {
            out.add("$name debug ${explicitTag.get()} $message ${args.toList()}")
        }

        override fun warn(message: String, vararg args: Any?) {
            out.add("$name warn $message")
        }

        override fun error(message: String, vararg args: Any?) {
            out.add("$name error $message")
        }
    }

    @After
    fun removeSinks() {
        LogDispatcher.sinks = arrayOf()
    }

    @Test
    fun callsReachEveryInstalledSink() {
        val out = ArrayList<String>()
        // Logged before any sink is installed, so nothing may reach out.
        LogDispatcher.debug("nobody listens")
        LogDispatcher.sinks = arrayOf(RecordingSink("a", out), RecordingSink("b", out))

        LogDispatcher.tag("Chat").debug("sent %d", 3)
        LogDispatcher.error("failed")

        assertEquals(
            listOf("a debug Chat sent %d [3]", "b debug Chat sent %d [3]", "a error failed", "b error failed"),
            out
        )
    }
}
