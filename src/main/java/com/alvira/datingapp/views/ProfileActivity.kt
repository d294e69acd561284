/*
 * Shows one user's profile: a photo pager with a page indicator, name and age, distance, online
 * status, and an embedded ProfileFragment for the details. onCreate must build imageAdapter and
 * userFragment before updateProfileView runs, because both are lateinit and used there. On your
 * own profile the coin count shows and the like actions are hidden. On anyone else's profile the
 * actions show and the like button follows the relation state.
 */
package com.alvira.datingapp.views

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.viewpager2.widget.ViewPager2
import app.adapters.UserImageAdapter
import app.dialogs.DateFormatter
import app.dialogs.LegalTextHelper
import app.fragments.ProfileFragment
import resids.R
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.RelationState
import com.alvira.datingapp.widgets.RoundActionButton
import me.relex.circleindicator.CircleIndicator3

class ProfileActivity : BaseProfileActivity() {
	/**
	 * Set in onCreate; updateProfileView passes each new user to it.
	 */
	private lateinit var imageAdapter: UserImageAdapter
	/**
	 * Created and added in onCreate with editing turned off; updateProfileView forwards each user
	 * and the isSelf flag to it.
	 */
	private lateinit var userFragment: ProfileFragment
	
	private val rootLayout by lazy { findViewById<ConstraintLayout>(R.id.profileRootLayout) }
	private val scrollView by lazy { findViewById<NestedScrollView>(R.id.profileScroll) }
	
	private val toolbar by lazy { findViewById<Toolbar>(R.id.profileToolbar) }
	private val coinsLayout by lazy { findViewById<LinearLayout>(R.id.profileCoinsLyt) }
	private val coinsText by lazy { findViewById<TextView>(R.id.profileCoinsCount) }
	private val actionsLayout by lazy { findViewById<LinearLayout>(R.id.profileActions) }
	
	private val nameText by lazy { findViewById<TextView>(R.id.profileName) }
	private val usernameText by lazy { findViewById<TextView>(R.id.profileUsername) }
	private val distanceText by lazy { findViewById<TextView>(R.id.userProfileDistance) }
	private val photoPager by lazy { findViewById<ViewPager2>(R.id.profileImages) }
	private val pageIndicator by lazy { findViewById<CircleIndicator3>(R.id.userProfileIndicator) }
	
	private val onlineStatusText by lazy { findViewById<TextView>(R.id.profileOnlineText) }
	private val onlineIcon by lazy { findViewById<ImageView>(R.id.profileOnlineIcon) }
	private val likeButton by lazy { findViewById<RoundActionButton>(R.id.profileLike) }
	private val superLikeButton by lazy { findViewById<RoundActionButton>(R.id.profileSuperlike) }
	private val avatarImage by lazy { findViewById<ImageView>(R.id.profileAvatarSample) }
	
	override fun updateProfileView(isSelf: Boolean, user: User, rebuild: Boolean) {
		usernameText.text = user.username
		imageAdapter.setUser(user)
		// The indicator is bound again after the adapter gets the new user, so its dots match the
		// new photo count.
		pageIndicator.setViewPager(photoPager)
		
		val age = DateFormatter.calculateAge(user.birthday)
		// The age is appended only when positive. With age 27 the text reads "name, 27"; with an
		// age of 0 or less it shows only the username.
		nameText.text = user.username + if (age > 0) ", $age" else ""
		
		distanceText.text = LegalTextHelper.formatDistance(viewSettings, user.city, user.distance)
		onlineIcon.setImageResource(if (user.isOnline) R.drawable.ic_online else R.drawable.ic_offline)
		onlineStatusText.text = getString(if (user.isOnline) R.string.online_header else R.string.offline_header)
		
		if (isSelf) {
			actionsLayout.visibility = View.GONE
			coinsLayout.visibility = View.VISIBLE
			coinsText.text = "${user.coinsCount}"
		} else {
			actionsLayout.visibility = View.VISIBLE
			coinsLayout.visibility = View.GONE
		}
		
		// The relation matters only when viewing someone else, so your own profile never updates
		// the like button.
		if (!isSelf) {
			onRelationChanged(user.relation)
		}
		
		userFragment.setUser(user, isSelf)
	}
	
	/**
	 * MATCH shows the double heart and any other state shows the single heart. The button is
	 * selected for every state except NONE, so a one-sided like still looks pressed.
	 */
	override fun onRelationChanged(relation: RelationState) {
		likeButton.setImageResource(if (relation == RelationState.MATCH) R.drawable.ic_heart_double else R.drawable.ic_heart_single)
		likeButton.isSelected = relation != RelationState.NONE
	}
	
	/**
	 * Only the text is updated; whether coinsLayout is visible stays as updateProfileView set it.
	 */
	override fun onCoinsChanged(coins: Int) {
		coinsText.text = "$coins"
	}
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_profile)
		setupToolbar(toolbar, scrollView, rootLayout)
		
		avatarImage.setImageResource(viewSettings.coinIcon)
		
		imageAdapter = UserImageAdapter(this)
		photoPager.adapter = imageAdapter
		// The adapter has no user yet; setUser in updateProfileView fills it later.
		imageAdapter.notifyDataSetChanged()
		
		likeButton.setOnClickListener {
			like()
		}
		
		superLikeButton.setOnClickListener {
			// The superlike button opens a chat rather than calling like.
			openChat()
		}
		
		coinsLayout.setOnClickListener {
			openPurchase()
		}
		
		val fm = supportFragmentManager
		val transaction = fm.beginTransaction()
		userFragment = ProfileFragment()
		// Editing is turned off before the fragment is added, so this screen shows it as
		// read-only.
		userFragment.allowEditing = false
		transaction.add(R.id.profileUserInfo, userFragment)
		transaction.commit()
	}
}
