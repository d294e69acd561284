/*
 * Checks that each pending intent from NotificationIntents keeps the target of its own
 * notification.
 */
package app.cards

import android.content.Context
import app.enums2.Destination
import app.notifications.NotificationData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationIntentsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun laterNotificationOpensItsOwnTarget() {
        NotificationIntents.createPendingIntent(context, NotificationData().apply { view = Destination.STREAM })
        // The later intent, made for another destination, must carry CHATLIST in its "target"
        // extra rather than the first one's STREAM.
        val second = NotificationIntents.createPendingIntent(context, NotificationData().apply { view = Destination.CHATLIST })

        assertEquals("CHATLIST", shadowOf(second).savedIntent.getStringExtra("target"))
    }
}
