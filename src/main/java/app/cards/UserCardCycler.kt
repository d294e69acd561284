package app.cards

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.widgets.NetworkImage

/**
 * A [PagedItemQueue] that alternates between the app icon/title and a user card.
 *
 * State alternates each tick:
 * - Phase A (intro): scales icon/title to 1, hides user image & name at scale 0.
 * - Phase B (user): scales icon/title to 0, shows [userImage] and [userName] at scale 1.
 */
class UserCardCycler(context: Context,
                     private val appIcon: ImageView,
                     private val appTitle: TextView,
                     private val userImage: NetworkImage,
                     private val userName: TextView)
    : PagedItemQueue(context) {

    /**
     * introPhase tells the next tick which side to show; userHidden records whether the user views
     * are currently at scale 0.
     */
    private var introPhase = true
    private var userHidden = true

    init {
        appIcon.visibility = View.VISIBLE
        appTitle.visibility = View.VISIBLE
        userImage.visibility = View.VISIBLE
        userName.visibility = View.VISIBLE
        resetViews()
    }

    private fun scaleView(view: View, hidden: Boolean) {
        // Only scaleX is animated, so views collapse horizontally; their visibility stays VISIBLE
        // from init.
        view.animate().scaleX(if (hidden) 0f else 1f)
            .setDuration(250L).start()
    }

    private fun showUser(user: User? = null) {
        if (user != null) {
            userImage.bindUser(user)
            userName.text = user.username
        }
        // With a user, icon and title collapse and the user views expand; with null, the reverse.
        scaleView(appIcon, user != null)
        scaleView(appTitle, user != null)
        scaleView(userImage, user == null)
        scaleView(userName, user == null)
    }

    override fun resetViews() {
        introPhase = true
        userHidden = true
        appIcon.scaleX = 1f
        appTitle.scaleX = 1f
        userImage.scaleX = 0f
        userName.scaleX = 0f
    }

    override fun showNext() {
        // Once stopped, no further tick is posted, so the cycle ends here.
        if (!isRunning()) return
        if (introPhase) {
            // Skips the reverse animation on the first tick, because resetViews already set
            // the intro scales.
            if (!userHidden) {
                showUser()
            }
            userHidden = true
            introPhase = false
        } else {
            val users = getItems(1)
            // No user left: reset to the intro scales without animating, and stop rescheduling.
            if (users.isEmpty()) {
                resetViews()
                return
            }
            showUser(users[0] as User)
            userHidden = false
            introPhase = true
        }
        // Each phase stays on screen for 5 s before the other one.
        postDelayed({ showNext() }, 5_000L)
    }
}
