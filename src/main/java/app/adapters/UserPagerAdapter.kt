/*
 * Pages a user's profile as two fragments, profile details first and photos second, each given the
 * same user and editable flag. It keeps the fragments it created last, so the host can push a new
 * user to the profile page and pass activity and permission results on to both pages.
 */
package app.adapters

import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.alvira.datingapp.storage.model.User
import app.fragments.PhotosFragment
import app.fragments.ProfileFragment

class UserPagerAdapter(activity: FragmentActivity, private val user: User, private val editable: Boolean) :
    FragmentStateAdapter(activity) {

    /**
     * Replaced every time the pager creates the page again, so it points to the latest instance.
     */
    private var firstTab: ProfileFragment? = null
    private var secondTab: PhotosFragment? = null

    override fun getItemCount(): Int {
        // Always two pages: position 0 is the profile and any other position is the photos page.
        return 2
    }

    override fun createFragment(position: Int): Fragment {
        return if (position == 0) {
            firstTab = ProfileFragment()
            firstTab!!.setUser(user, editable)
            firstTab!!
        } else {
            secondTab = PhotosFragment()
            secondTab!!.setUser(user, editable)
            secondTab!!
        }
    }

    /**
     * Only the profile page gets the new user; the photos page keeps the user it was created with.
     */
    fun updateUser(user: User, editable: Boolean) {
        if (firstTab != null) {
            firstTab!!.setUser(user, editable)
        }
    }

    /**
     * Forwards to each page created so far, profile first, and skips pages not yet created.
     */
    fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (firstTab != null) {
            firstTab!!.onActivityResult(requestCode, resultCode, data)
        }
        if (secondTab != null) {
            secondTab!!.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Forwards to each page created so far in the same order, so either fragment can act on the
     * result.
     */
    fun dispatchPermissionResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (firstTab != null) {
            firstTab!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
        if (secondTab != null) {
            secondTab!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
