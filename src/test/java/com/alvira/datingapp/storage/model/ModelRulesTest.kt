/*
 * Parses model objects with Gson from JSON shaped like a server payload. It checks how free uses
 * of a shop item are spent, and that view-setting defaults survive a partial payload.
 */
package com.alvira.datingapp.storage.model

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelRulesTest {
    private fun user(json: String) = Gson().fromJson(json, User::class.java)

    @Test
    fun freeUsesAreSpentFromTheFirstMatchingEntryOnly() {
        val item = ShopItem().apply { id = 5; free = 1 }
        val u = user("""{"freeItems":[{"id":5,"count":1},{"id":5,"count":9}]}""")

        // Two entries share id 5. The first (count 1) is spent and the second (count 9) is never
        // reached, so the count then reads 0.
        assertTrue(u.consumeFreeItem(item))
        assertFalse(u.consumeFreeItem(item))
        assertEquals(0, u.getFreeCount(item))
        assertFalse(u.consumeFreeItem(ShopItem().apply { id = 5; free = 0 }))
    }

    @Test
    fun viewSettingsKeepTheirDefaultsForKeysTheServerOmits() {
        val settings = Gson().fromJson("""{"streamStyle":2}""", ViewSettings::class.java)

        // Only streamStyle was sent, so the span count of 4, tiled mode 1 and both ticker flags
        // all come from the defaults.
        assertEquals(4, settings.getStreamSpanCount())
        assertEquals(1, settings.getTiledStreamMode())
        assertTrue(settings.isTickerTop())
        assertTrue(settings.tickerHistory())
    }
}
