/*
 * Drives a navigation drawer. Its header shows the current user's avatar, name with age and coin
 * count, and a RecyclerView lists the Destinations through TargetAdapter. The menu registers
 * itself as the adapter's MenuTargetListener, so selections from the list and from the header both
 * pass through openTarget. openTarget closes the drawer before forwarding the choice to the outer
 * listener. Header click handlers are attached only once the current user first loads.
 * updateBadges maps the raw counters onto destination badges.
 */
package app.cards

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.TargetAdapter
import app.dialogs.DateFormatter
import app.enums2.Destination
import app.repo.ResultCallback
import app.repo.UserRepository
import app.resids.ViewIds
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.ViewSettings
import com.alvira.datingapp.widgets.NetworkImage

class DrawerMenu (private val context: Context, val layout: DrawerLayout, private val targets: ArrayList<Destination>, private val listener: MenuTargetListener, private val settings: ViewSettings) : MenuTargetListener {

  /**
   * The adapter is given this menu rather than the outer listener, so list taps also close the
   * drawer first.
   */
  private val adapter: TargetAdapter = TargetAdapter(context,targets,this,settings.isDarkStyle(),settings.game)

  init {

    layout.findViewById<ImageView>(ViewIds.drawerCoinIcon).setImageResource(settings.coinIcon)

    UserRepository(context).loadCurrentUser(object:ResultCallback<User>() {

      // Header taps stay inert until this first result arrives, because their handlers are set
      // only here.
      override fun onFirstResult(data:User) {
        bindUser(data)
        layout.findViewById<View>(ViewIds.drawerCoinsLayout).setOnClickListener {
          openTarget(Destination.COINS)
        }
        layout.findViewById<View>(ViewIds.drawerCoinsText).setOnClickListener {
          openTarget(Destination.COINS)
        }
        layout.findViewById<View>(ViewIds.drawerProfileView).setOnClickListener {
          openTarget(Destination.MY_PROFILE)
        }
        layout.findViewById<View>(ViewIds.drawerEditProfileButton).setOnClickListener {
          openTarget(Destination.MY_PROFILE_EDIT)
        }
      }

    })
    layout.findViewById<RecyclerView>(ViewIds.drawerTargetList).layoutManager = LinearLayoutManager(context)
    layout.findViewById<RecyclerView>(ViewIds.drawerTargetList).adapter = adapter
  }

  override fun onTargetSelected(target: Destination) {
    openTarget(target)
  }

  private fun openTarget(target: Destination) {
    // Closes the drawer before forwarding, so the listener acts with the drawer already closing.
    layout.closeDrawer(Gravity.LEFT)
    listener.onTargetSelected(target)
  }

  fun updateBadges(chatCount:Int,visitsCount:Int,likesCount:Int,alertsCount:Int,gameCount: Int) {
    adapter.updateCount(Destination.CHATLIST,chatCount)
    // Both chat destinations show the same chat count.
    adapter.updateCount(Destination.ACTIVE_CHAT_CHATLIST,chatCount)
    adapter.updateCount(Destination.VISITORS,visitsCount)
    adapter.updateCount(Destination.LIKES,likesCount)
    // The combined destination shows the sum; for example, 3 visits and 5 likes give 8.
    adapter.updateCount(Destination.LIKES_VISITS,visitsCount+likesCount)
    adapter.updateCount(Destination.NOTIFICATIONS,alertsCount)
    adapter.updateCount(Destination.GAME,gameCount)
  }

  fun markTargetSeen (target:Destination) {
    adapter.setSelectedTarget(target)
  }

  fun toggleDrawer() {
    // Any exception from opening or closing the drawer is swallowed, and the call then does
    // nothing.
    try {
      if (!layout.isDrawerOpen(Gravity.LEFT)) {
        layout.openDrawer(Gravity.LEFT)
      } else {
        this.layout.closeDrawer(Gravity.LEFT)
      }
    } catch (ignore: Exception) {}
  }

  fun bindUser(user: User) {
    layout.findViewById<NetworkImage>(ViewIds.drawerUserImage).bindUser(user)
    layout.findViewById<TextView>(ViewIds.drawerCoinsCount).text = user.coinsCount.toString()
    val age = DateFormatter.calculateAge(user.birthday)
    // Age is appended only when positive, giving "name, 28"; an age of zero or less shows the name
    // alone.
    layout.findViewById<TextView>(ViewIds.drawerUserName).text = user.username + if (age > 0) ", $age" else ""
  }
}
