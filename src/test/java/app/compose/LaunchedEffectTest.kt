/*
 * Runs a composition with no UI to check LaunchedEffect. Its block must start once per key and be
 * cancelled when the key changes or the composition is disposed. A frame clock that answers at
 * once and an applier that ignores nodes let the recomposer run inside runBlocking. Each run and
 * cancel is reported through a channel.
 */
package app.compose

import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.Composition
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.withRunningRecomposer
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchedEffectTest {

    private object Frames : MonotonicFrameClock {
        /**
         * Each frame is served at once with time 0, so recomposition never waits for a display.
         */
        override suspend fun <R> withFrameNanos(onFrame: (Long) -> R) = onFrame(0L)
    }

    private object NoNodes : AbstractApplier<Unit>(Unit) {
        override fun insertTopDown(index: Int, instance: Unit) {}
        override fun insertBottomUp(index: Int, instance: Unit) {}
        override fun remove(index: Int, count: Int) {}
        override fun move(from: Int, to: Int, count: Int) {}
        override fun onClear() {}
    }

    @Test
    fun blockRunsOncePerKeyAndIsCancelledWhenTheKeyChanges() = runBlocking(Frames) {
        val events = Channel<String>(Channel.UNLIMITED)
        // The key is n / 2, so n = 1 keeps key 0 and n = 2 makes key 1.
        var n by mutableStateOf(0)
        withTimeout(10_000) { // a block that never runs or is never cancelled fails here
            withRunningRecomposer { recomposer ->
                val composition = Composition(NoNodes, recomposer)
                composition.setContent {
                    val key = n / 2
                    LaunchedEffect(key) {
                        events.send("run $key")
                        // trySend is used because the block is already cancelled when finally
                        // runs, and a suspending send would throw there. The unlimited channel
                        // never refuses the item.
                        try { awaitCancellation() } finally { events.trySend("cancel $key") }
                    }
                }
                val seen = mutableListOf(events.receive())
                for (next in 1..2) { // 1 recomposes with the same key, 2 with a new one
                    n = next
                    // Passes the state change to the recomposer and waits until it has recomposed,
                    // so each step's effect changes finish before the next step.
                    Snapshot.sendApplyNotifications()
                    recomposer.awaitIdle()
                }
                seen += List(2) { events.receive() }
                composition.dispose()
                // Disposing cancels the running effect, which sends "cancel 1". The empty channel
                // afterwards shows that no block ran or was cancelled twice.
                seen += events.receive()
                assertEquals(listOf("run 0", "cancel 0", "run 1", "cancel 1"), seen)
                assertTrue(events.isEmpty)
            }
        }
    }
}
