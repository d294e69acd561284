package app.dialogs

import com.alvira.datingapp.storage.model.enums.ShopItemType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// DatingApplication is still on the exclusion list: a plain Application hosts this test
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EmailUtilsTest {
    @Test
    fun emailMustMatchAsAWhole() {
        assertTrue(EmailUtils.isValidEmail("anna@example.org"))
        assertFalse(EmailUtils.isValidEmail(""))
        assertFalse(EmailUtils.isValidEmail("anna@example.org and more"))
    }

    @Test
    fun shopItemKeysMatchIgnoringCase() {
        assertEquals(ShopItemType.SLOT_MACHINE, ShopItemType.getByKey("SLOTMACHINE"))
        assertNull(ShopItemType.getByKey("coins"))
    }
}
