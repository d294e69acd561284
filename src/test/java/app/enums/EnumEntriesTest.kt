/*
 * Checks that the list returned by InteractionType.getEntries holds the constants in declaration
 * order and answers contains and indexOf by the constants themselves.
 */
package app.enums

import app.interaction.InteractionType
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EnumEntriesTest {

    /**
     * The cast to List<Any> lets the tests ask about a value of another type, which the typed list
     * would not accept.
     */
    @Suppress("UNCHECKED_CAST")
    private val entries = InteractionType.getEntries() as List<Any>

    @Test
    fun entriesListTheConstantsInOrder() {
        assertEquals(listOf(InteractionType.VISITORS, InteractionType.LIKES, InteractionType.CHAT), entries)
        assertTrue(entries.contains(InteractionType.CHAT))
        assertEquals(1, entries.indexOf(InteractionType.LIKES))
        assertEquals(2, entries.lastIndexOf(InteractionType.CHAT))
    }

    @Test
    fun aConstantOfAnotherEnumAtTheSameOrdinalIsNotAnEntry() {
        // MICROSECONDS has ordinal 1, as LIKES has
        assertFalse(entries.contains(TimeUnit.MICROSECONDS))
        // A match on ordinal alone would return 1 here instead of -1.
        assertEquals(-1, entries.indexOf(TimeUnit.MICROSECONDS))
    }
}
