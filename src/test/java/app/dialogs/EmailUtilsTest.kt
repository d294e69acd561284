/*
 * Checks that EmailUtils accepts only a string that is wholly an address, and that ShopItemType
 * finds its constants by key while ignoring case.
 */
package app.dialogs

import com.alvira.datingapp.storage.model.enums.ShopItemType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EmailUtilsTest {
    @Test
    fun emailMustMatchAsAWhole() {
        assertTrue(EmailUtils.isValidEmail("anna@example.org"))
        assertFalse(EmailUtils.isValidEmail(""))
        // A valid address followed by more text must fail, so a partial match is not enough.
        assertFalse(EmailUtils.isValidEmail("anna@example.org and more"))
    }

    @Test
    fun shopItemKeysMatchIgnoringCase() {
        assertEquals(ShopItemType.SLOT_MACHINE, ShopItemType.getByKey("SLOTMACHINE"))
        // An unknown key gives null rather than throwing.
        assertNull(ShopItemType.getByKey("coins"))
    }
}
