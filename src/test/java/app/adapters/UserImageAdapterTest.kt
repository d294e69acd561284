/*
 * Checks that giving the image adapter another user makes its rows show that user's images, even
 * when the image count stays the same.
 */
package app.adapters

import android.app.Activity
import android.widget.FrameLayout
import app.resids.ViewIds
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.widgets.NetworkImage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserImageAdapterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun user(id: String, vararg images: String) = User().apply { this.id = id; this.images.addAll(images) }

    @Test
    fun anotherUserWithAsManyImagesShowsTheirOwn() {
        val adapter = UserImageAdapter(activity)
        // Both users have two images, so only the URLs differ. Binding position 1 must give b's
        // second URL, not a's.
        adapter.setUser(user("a", "http://img.test/a0.jpg", "http://img.test/a1.jpg"))
        adapter.setUser(user("b", "http://img.test/b0.jpg", "http://img.test/b1.jpg"))
        val holder = adapter.onCreateViewHolder(FrameLayout(activity), 0)
        adapter.onBindViewHolder(holder, 1)
        assertEquals("http://img.test/b1.jpg", holder.itemView.findViewById<NetworkImage>(ViewIds.userImage).url)
    }
}
