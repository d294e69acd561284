/*
 * Displays a user profile as a swipeable image pager with page dots, a read-only embedded profile
 * fragment, and either like and chat buttons or a coins balance. onCreate inflates the layout,
 * creates the adapter and fragment and wires the click listeners once. updateProfileView,
 * onRelationChanged and onCoinsChanged then refresh those views from a User, its relation state or
 * a coins count. As the page scrolls, applyScroll fades the header and footer overlays by how far
 * the content has moved relative to the pager height.
 */
package com.alvira.datingapp.views

import app.adapters.UserImageAdapter
import android.content.res.ColorStateList
import android.os.Bundle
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
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.dialogs.DateFormatter
import app.dialogs.LegalTextHelper
import app.fragments.ProfileFragment
import me.relex.circleindicator.CircleIndicator3
import res.R

class ProfileActivity4 : BaseProfileActivity() {
    /**
     * Each view is looked up lazily on first access, so these fields are usable only after
     * setContentView has run in onCreate.
     */
    private val primaryFab by lazy { findViewById<FloatingActionButton>(R.id.primary_fab) }
    private val likeFab by lazy { findViewById<FloatingActionButton>(R.id.like_fab) }

    private val locationText by lazy { findViewById<TextView>(R.id.location_text) }
    private val coinIcon by lazy { findViewById<ImageView>(R.id.coin_icon) }
    private val coinsLayout by lazy { findViewById<LinearLayout>(R.id.coins_layout) }
    private val coinsCountText by lazy { findViewById<TextView>(R.id.coins_count_text) }
    private val onlineIcon by lazy { findViewById<AppCompatImageView>(R.id.online_icon) }
    private val pageIndicator by lazy { findViewById<CircleIndicator3>(R.id.page_indicator) }
    private val nameAgeText by lazy { findViewById<TextView>(R.id.name_age_text) }
    private val viewPager by lazy { findViewById<ViewPager2>(R.id.view_pager) }
    private val scrollView by lazy { findViewById<NestedScrollView>(R.id.scroll_view) }

    private val usernameText by lazy { findViewById<TextView>(R.id.username_text) }
    private val toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }
    private val headerOverlay by lazy { findViewById<View>(R.id.header_overlay) }
    private val footerOverlay by lazy { findViewById<View>(R.id.footer_overlay) }
    private val rootLayout by lazy { findViewById<ConstraintLayout>(R.id.root_layout) }

    private lateinit var imageAdapter: UserImageAdapter

    private lateinit var userFragment: ProfileFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile4)

        setupToolbar(toolbar, scrollView, rootLayout)

        coinIcon.setImageResource(viewSettings.coinIcon)

        imageAdapter = UserImageAdapter(this)

        // The adapter is attached before any user is known; updateProfileView later fills it
        // through setUser.
        viewPager.adapter = imageAdapter
        imageAdapter.notifyDataSetChanged()

        likeFab.setOnClickListener { like() }
        primaryFab.setOnClickListener { openChat() }
        coinsLayout.setOnClickListener { openPurchase() }

        if (!viewSettings.isStyleClear())
            headerOverlay.setBackgroundResource(R.drawable.profile_header_background)

        userFragment = ProfileFragment()
        // Editing is turned off before the fragment is added, so the embedded profile is read-only
        // even when it shows the viewer's own profile.
        userFragment.allowEditing = false

        supportFragmentManager.beginTransaction()
            .apply {
                add(R.id.fragment_container, userFragment)
                commit()
            }

        // The overlays start fully transparent and appear only once the content is scrolled.
        setHeaderAlpha(0f)
    }

    override fun applyScroll(
        scrollView: View?,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        super.applyScroll(scrollView, scrollX, scrollY, oldScrollX, oldScrollY)
        // Alpha grows linearly with scroll depth: with an 800 px pager, scrollY 200 gives 0.25 and
        // scrollY 800 gives 1.
        setHeaderAlpha(scrollY.toFloat() / viewPager.height)
    }

    fun setHeaderAlpha(alpha: Float) {
        headerOverlay.alpha = alpha
        footerOverlay.alpha = alpha
    }

    override fun updateProfileView(isOwnProfile: Boolean, user: User, rebuild: Boolean) {
        usernameText.text = user.username
        imageAdapter.setUser(user)

        // The indicator is bound after the adapter receives the user, so the dots follow the new
        // image list.
        pageIndicator.setViewPager(viewPager)

        val age = DateFormatter.calculateAge(user.birthday)
        // A non-positive age drops the suffix, giving just the username instead of "username, 25".
        nameAgeText.text =
            "${user.username}${if (age > 0) ", $age" else ""}"

        locationText.text =
            LegalTextHelper.formatLocation(
                viewSettings,
                user.city,
                user.distance
            )

        onlineIcon.setImageResource(
            if (user.isOnline)
                R.drawable.ic_online
            else
                R.drawable.ic_offline
        )

        // The own profile has no like or chat actions; it shows the coin balance instead, which
        // can also open the purchase screen.
        if (isOwnProfile) {
            likeFab.visibility = View.GONE
            primaryFab.visibility = View.GONE
            coinsLayout.visibility = View.VISIBLE

            coinsCountText.text = user.coinsCount.toString()
        } else {
            likeFab.visibility = View.VISIBLE
            primaryFab.visibility = View.VISIBLE
            coinsLayout.visibility = View.GONE
        }

        // Relation styling is applied only when the like button is visible, that is, for other
        // users.
        if (!isOwnProfile)
            onRelationChanged(user.relation)

        userFragment.setUser(user, isOwnProfile)
    }

    override fun onRelationChanged(relation: RelationState) {
        likeFab.setImageResource(
            when (relation) {
                RelationState.MATCH -> {
                    R.drawable.ic_match
                }

                else -> {
                    R.drawable.ic_like
                }
            }
        )

        // LIKE and MATCH count as positive. For example, LIKE gives a highlight background with a
        // neutral icon, while any other state gives a neutral background with a highlight icon.
        val positive = relation == RelationState.LIKE || relation == RelationState.MATCH
        val highlightTint = ColorStateList.valueOf(getColor(R.color.tint_highlight))
        // The neutral tint follows the current style: the dark tint for a dark style, otherwise
        // the light one.
        val neutralTint = ColorStateList.valueOf(
            getColor(if (viewSettings.isDarkStyle()) R.color.tint_dark else R.color.tint_light)
        )

        // A liked or matched profile swaps the background and icon tints
        likeFab.backgroundTintList = if (positive) highlightTint else neutralTint

        likeFab.imageTintList = if (positive) neutralTint else highlightTint
    }

    /**
     * Only the text is updated; whether the coins row is visible is still decided by
     * updateProfileView.
     */
    override fun onCoinsChanged(coins: Int) {
        coinsCountText.text = coins.toString()
    }
}
