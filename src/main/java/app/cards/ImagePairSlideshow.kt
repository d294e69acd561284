package app.cards

import android.content.Context
import android.view.View
import android.view.animation.Animation
import app.dialogs.AnimationHelper
import app.resids.AnimResources
import app.resids.ViewIds
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.widgets.NetworkImage

/**
 * A [PagedItemQueue] that cycles pairs of user images between two container views.
 *
 * Each container holds two [NetworkImage]s (primary + secondary). When a new pair of users
 * is loaded, the pair is shown in the container that is currently not visible, and a
 * transition animation plays between the two containers.
 */
class ImagePairSlideshow(context: Context,
                         private val container1: View,
                         private val container2: View)
    : PagedItemQueue(context) {

    private var firstPrimaryImage: NetworkImage = container1.findViewById(ViewIds.firstContainerImage1)
    private var firstSecondaryImage: NetworkImage = container1.findViewById(ViewIds.firstContainerImage2)

    private var secondPrimaryImage: NetworkImage = container2.findViewById(ViewIds.secondContainerImage1)
    private var secondSecondaryImage: NetworkImage = container2.findViewById(ViewIds.secondContainerImage2)

    /**
     * Both containers start hidden, so the first showNext finds container1 not VISIBLE and
     * fills container1 first.
     */
    init {
        resetViews()
    }

    private fun animateTransition(fromContainer: View, toContainer: View) {
        AnimationHelper.fadeIn(context, toContainer, AnimResources.enter)
        AnimationHelper.fadeOut(context, fromContainer, AnimResources.exit,
            object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationRepeat(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    // Each finished fade-out schedules the next pair 5 s later, which keeps the
                    // pairs cycling until a load fails the check in showNext.
                    postDelayed({ showNext() }, 5_000L)
                }
            })
    }

    override fun resetViews() {
        container1.visibility = View.GONE
        container2.visibility = View.GONE
    }

    override fun showNext() {
        val users = getItems(2) as List<User>
        // Only images[0] of each user is shown, so two users with at least one image each are
        // needed; otherwise both containers are hidden and nothing is rescheduled.
        if (users.size < 2 || users[0].images.isEmpty() || users[1].images.isEmpty()) {
            resetViews()
            return
        }
        val fromContainer: View
        val toContainer: View
        // Loads the pair into the hidden container so it fades in already populated. When both are
        // hidden, container1 is the target.
        if (container1.visibility == View.VISIBLE) {
            secondPrimaryImage.setImageUrl(users[0].images[0])
            secondSecondaryImage.setImageUrl(users[1].images[0])
            fromContainer = container1
            toContainer = container2
        } else {
            firstPrimaryImage.setImageUrl(users[0].images[0])
            firstSecondaryImage.setImageUrl(users[1].images[0])
            fromContainer = container2
            toContainer = container1
        }
        animateTransition(fromContainer, toContainer)
    }
}
