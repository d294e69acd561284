/*
 * Checks App's persistence. A fresh App(context) reads back what another instance saved. clear
 * drops the user and its flags but keeps client settings. Counters set under one name read back
 * under another, and refresh posts a SyncEvent.
 */
package app.core

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.alvira.datingapp.storage.model.User
import events.SyncEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun freshInstanceReadsBackWhatAnotherSaved() {
        val app = App.from(context)
        app.setUser(User().apply { id = "42"; username = "Anna" })
        app.settings.clientHash = "hash-1"
        app.setTrackingEnabled(true)
        // A new instance reads only what save stored, so anything not saved here would be missing
        // below.
        app.save()

        val fresh = App(context)
        assertEquals("Anna", fresh.getUser()!!.username)
        assertEquals("hash-1", fresh.settings.clientHash)
        assertTrue(fresh.isTrackingEnabled)
    }

    @Test
    fun clearDropsTheUserButKeepsTheClient() {
        val app = App.from(context)
        app.setUser(User().apply { id = "42" })
        app.settings.clientHash = "hash-2"
        app.isLikesEnd = true
        app.save()

        // After clear, a fresh instance finds no user and isLikesEnd back at false, while
        // clientHash is kept.
        app.clear()

        val fresh = App(context)
        assertNull(fresh.user)
        assertEquals(false, fresh.isLikesEnd)
        assertEquals("hash-2", fresh.settings.clientHash)
    }

    @Test
    fun countersSetUnderOneNameAreReadUnderTheOthersAndAnnounced() {
        val events = ArrayList<SyncEvent>()
        val subscriber = object {
            @Subscribe
            fun onEvent(e: SyncEvent) { events.add(e) }
        }
        EventBus.getDefault().register(subscriber)
        try {
            val counters = App.from(context).counters
            counters.matchMeCount = 3
            counters.profileVisitors = 2
            // refresh must post exactly one SyncEvent to the default bus. The subscriber is
            // removed in finally so it does not linger for other tests.
            counters.refresh(context)
        } finally {
            EventBus.getDefault().unregister(subscriber)
        }

        val stored = App(context).getCounters()
        // matchMeCount 3 reads back from a fresh instance as getLikes(), and profileVisitors 2 as
        // visitorCount.
        assertEquals(3, stored.getLikes())
        assertEquals(2, stored.visitorCount)
        assertEquals(1, events.size)
    }
}
