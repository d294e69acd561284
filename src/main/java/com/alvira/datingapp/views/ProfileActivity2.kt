/*
 * Shows a user's profile: a header with the name, age, distance, online dot and photo, above a
 * two-page ViewPager2 whose tab titles come from a TabLayoutMediator. onCreate inflates the layout
 * and wires the click handlers. updateProfileView then binds a User, with isMyProfile switching
 * between the own-profile coin area and the like and chat buttons. onRelationChanged and
 * onCoinsChanged refresh single parts without a full rebind. Activity and permission results reach
 * the pager adapter first; for activity results, only some request codes also reach the base
 * class.
 */
package com.alvira.datingapp.views

import app.adapters.UserPagerAdapter
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.viewpager2.widget.ViewPager2
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.RelationState
import com.alvira.datingapp.widgets.NetworkImage
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import app.resids.Drawable2
import app.resids.LayoutIds
import app.resids.StringIds2
import app.resids.ViewIds
import app.dialogs.DateFormatter
import app.dialogs.LegalTextHelper as LocationFormatter
import app.picker.PickerHelper

class ProfileActivity2 : BaseProfileActivity() {

    /**
     * Each view is looked up on first access, so none may be touched before setContentView runs in
     * onCreate, since lazy keeps whatever findViewById returned that first time.
     */
    private val actionButton by lazy { findViewById<MaterialButton>(ViewIds.action_button) }
    private val likeButton by lazy { findViewById<MaterialButton>(ViewIds.like_button) }
    private val distanceText by lazy { findViewById<TextView>(ViewIds.distance_text) }
    private val coinIcon by lazy { findViewById<ImageView>(ViewIds.coin_icon) }
    private val likeContainer by lazy { findViewById<LinearLayout>(ViewIds.like_container) }
    private val coinsText by lazy { findViewById<TextView>(ViewIds.coins_text) }
    private val onlineIcon by lazy { findViewById<AppCompatImageView>(ViewIds.online_icon) }
    private val photo by lazy { findViewById<NetworkImage>(ViewIds.photo) }
    private val nameText by lazy { findViewById<TextView>(ViewIds.name_text) }
    private val scrollView by lazy { findViewById<NestedScrollView>(ViewIds.scroll_view) }
    private val tabLayout by lazy { findViewById<TabLayout>(ViewIds.tab_layout) }
    private val usernameText by lazy { findViewById<TextView>(ViewIds.username_text) }
    private val toolbar by lazy { findViewById<Toolbar>(ViewIds.toolbar) }
    private val rootLayout by lazy { findViewById<ConstraintLayout>(ViewIds.root_layout) }
    private val viewPager by lazy { findViewById<ViewPager2>(ViewIds.view_pager) }
    /**
     * Kept so that the mediator from the previous bind can be detached before a new one is
     * attached.
     */
    private var tabMediator: TabLayoutMediator? = null

    override fun onLayoutReady() {
        super.onLayoutReady()
        // The scroll reset is posted with a 20 ms delay rather than run at once, so it happens on
        // a later main-looper pass than this callback.
        Handler().postDelayed({ scrollView.scrollTo(0, 0) }, 20)
    }

    override fun updateProfileView(isMyProfile: Boolean, user: User, rebuild: Boolean) {
        // On your own profile the coin container shows, like and chat turn INVISIBLE (keeping
        // their layout space) and the online dot is GONE. On someone else's profile this is
        // reversed.
        likeContainer.visibility = if (isMyProfile) View.VISIBLE else View.GONE
        likeButton.visibility = if (isMyProfile) View.INVISIBLE else View.VISIBLE
        actionButton.visibility = if (isMyProfile) View.INVISIBLE else View.VISIBLE
        onlineIcon.setImageResource(
            if (user.isOnline) Drawable2.online_indicator
            else Drawable2.offline_indicator
        )
        onlineIcon.visibility = if (isMyProfile) View.GONE else View.VISIBLE
        likeContainer.setOnClickListener {
            openPurchase()
        }
        if (isMyProfile) {
            coinsText.text = "${user.coinsCount}"
        }
        // A new adapter is set on first bind or when requested; otherwise the existing one is updated.
        val tabsAdapter = viewPager.adapter
        // A rebind with rebuild=false keeps the adapter's pages and only pushes the new user into
        // them.
        if (tabsAdapter == null || rebuild) {
            viewPager.adapter = UserPagerAdapter(this, user, isMyProfile)
        } else {
            (tabsAdapter as UserPagerAdapter).updateUser(user, isMyProfile)
        }
        // The old mediator is detached first so it stops driving the tabs before the new one
        // rebuilds them. Position 0 (or below) gets the first title, and every other position gets
        // the second.
        tabMediator?.detach()
        tabMediator = TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text =
                getString(if (position <= 0) StringIds2.first_tab_title else StringIds2.second_tab_title)
        }
        tabMediator!!.attach()
        usernameText.text = user.username
        val age = DateFormatter.calculateAge(user.birthday)
        // Age is appended only when positive: a calculated age of 27 gives "username, 27", while 0
        // or less gives just the username.
        nameText.text = "${user.username}${if (age > 0) ", $age" else ""}"
        distanceText.text = LocationFormatter.format(viewSettings, user.city, user.distance)
        photo.bindUser(user)
        // Relation styling is applied only to other people's profiles, because the like button is
        // hidden on your own.
        if (!isMyProfile) onRelationChanged(user.relation)
    }

    override fun onRelationChanged(relation: RelationState) {
        // The button counts as selected for both LIKE and MATCH, but only MATCH also swaps its
        // background and text.
        likeButton.isSelected = relation == RelationState.LIKE || relation == RelationState.MATCH
        if (relation == RelationState.MATCH) {
            likeButton.setBackgroundResource(Drawable2.match_button_background)
            likeButton.setText(StringIds2.match_button_text)
        }
    }

    override fun onCoinsChanged(coins: Int) {
        coinsText.text = "$coins"
    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        setContentView(LayoutIds.activity_profile2)
        setupToolbar(toolbar, scrollView, rootLayout)
        coinIcon.setImageResource(viewSettings.coinIcon)
        likeButton.setOnClickListener { like() }
        actionButton.setOnClickListener { openChat() }
        photo.setOnClickListener {
            // Tapping the photo scrolls, with animation, to page index 1, the second tab.
            viewPager.setCurrentItem(1, true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result is first handed to the pager adapter. Camera and gallery request codes stop
        // there, and all other codes also continue to super.
        viewPager?.adapter?.let {
            (it as UserPagerAdapter).dispatchActivityResult(requestCode, resultCode, data)
        }
        // The picker's results belong to the photos page; the rest (purchase, crop) go to super.
        if (requestCode != PickerHelper.CAMERA_REQUEST && requestCode != PickerHelper.GALLERY_REQUEST) super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        viewPager?.adapter?.let {
            (it as UserPagerAdapter).dispatchPermissionResult(requestCode, permissions, grantResults)
        }
        // Unlike activity results, every permission result reaches both the adapter and super.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
