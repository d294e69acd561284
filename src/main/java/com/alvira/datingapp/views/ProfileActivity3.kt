/*
 * Shows a user's profile, switching between an editable own-profile mode and a read-only mode for
 * someone else. onCreate inflates the layout, wires the floating buttons to their actions and
 * installs a ProfileFragment. updateProfileView then fills the header, the five photo slots and
 * that fragment from a User. onRelationChanged and onCoinsChanged refresh only the like button and
 * the coin count. The lazy view lookups and the lateinit fragment are only ready after onCreate
 * has run, so updates must come after it.
 */
package com.alvira.datingapp.views

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.RelationState
import com.alvira.datingapp.widgets.NetworkImage
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.dialogs.DateFormatter
import app.dialogs.LegalTextHelper
import app.fragments.ProfileFragment
import app.resids.ColorResources
import app.resids.Drawable2
import app.resids.LayoutIds
import app.resids.ViewIds

class ProfileActivity3 : BaseProfileActivity() {
    /**
     * Each view is found on first access, which only succeeds once setContentView in onCreate has
     * inflated the layout.
     */
    private val chatFab: FloatingActionButton by lazy { findViewById(ViewIds.chatFab) }
    private val optionsFab:FloatingActionButton by lazy { findViewById(ViewIds.optionsFab) }
    private val giftFab:FloatingActionButton by lazy { findViewById(ViewIds.giftFab) }
    private val kissFab:FloatingActionButton by lazy { findViewById(ViewIds.kissFab) }
    private val relationFab:FloatingActionButton by lazy { findViewById(ViewIds.relationFab) }
    private val contentLayout: LinearLayout by lazy { findViewById(ViewIds.contentLayout) }
    private val locationText: TextView by lazy { findViewById(ViewIds.locationText) }
    private val coinIcon:ImageView by  lazy { findViewById(ViewIds.coinIcon) }
    private val coinsLayout: LinearLayout by lazy { findViewById(ViewIds.coinsLayout) }
    private val coinsCount:TextView by lazy { findViewById(ViewIds.coinsCount) }
    private val onlineIcon:AppCompatImageView by lazy { findViewById(ViewIds.onlineIcon) }
    private val mainImage: NetworkImage by lazy { findViewById(ViewIds.mainImage) }
    private val nameText: TextView by lazy { findViewById(ViewIds.nameText) }
    private val scrollView: NestedScrollView by lazy { findViewById(ViewIds.scrollView) }
    private val photo1: NetworkImage by lazy { findViewById(ViewIds.photo1) }
    private val photo2: NetworkImage by lazy { findViewById(ViewIds.photo2) }
    private val photo3: NetworkImage by lazy { findViewById(ViewIds.photo3) }
    private val photo4: NetworkImage by lazy { findViewById(ViewIds.photo4) }
    private val photo5: NetworkImage by lazy { findViewById(ViewIds.photo5) }
    private val usernameText:TextView by lazy { findViewById(ViewIds.usernameText) }
    private val toolbar: Toolbar by lazy { findViewById(ViewIds.toolbar) }
    /**
     * Assigned in onCreate; updateProfileView dereferences it, so calling that method earlier
     * would throw.
     */
    private lateinit var userFragment: ProfileFragment

    /**
     * isSelf picks the mode: on your own profile the coins are shown and the content layout and
     * online dot are hidden, and on another user's profile the reverse holds.
     */
    override fun updateProfileView(isSelf: Boolean, user: User, rebuild: Boolean) {
        coinsLayout.visibility=if (isSelf) View.VISIBLE else View.GONE

        contentLayout.visibility = if (isSelf) View.GONE else View.VISIBLE

        onlineIcon.setImageResource(if (user.isOnline) Drawable2.onlineDot else Drawable2.offlineDot)
        onlineIcon.visibility = if (!isSelf) View.VISIBLE else View.GONE

        if (isSelf) coinsCount.text = user.coinsCount.toString()

        usernameText.text = user.username

        val age: Int = DateFormatter.calculateAge(user.birthday)
        // A non-positive age is left out, so "Ann" aged 27 gives "Ann, 27" while an age of 0 gives
        // just "Ann".
        nameText.text = "${user.username}${if (age > 0) ", $age" else ""}"

        locationText.text = LegalTextHelper.format(viewSettings, user.city, user.distance)

        mainImage.bindUser(user)

        // The like/match button state only matters when viewing someone else.
        if (!isSelf)
            onRelationChanged(user.relation)

        // The listener is set in both modes but only opens the picker for slot 0 on your own
        // profile, and it replaces any listener from an earlier update.
        mainImage.setOnClickListener {
            if (isSelf) pickImage(0)
        }

        imageHelper.setUser(user)
        // photo 1..5
        bindPhoto(photo1, isSelf, user, 0)
        bindPhoto(photo2, isSelf, user, 1)
        bindPhoto(photo3, isSelf, user, 2)
        bindPhoto(photo4, isSelf, user, 3)
        bindPhoto(photo5, isSelf, user, 4)

        userFragment.setUser(user, isSelf)
    }

    private fun bindPhoto(img: NetworkImage, isSelf: Boolean, user: User, i: Int) {
        val path = user.images.getOrNull(i)
        img.setPlaceholderResource( if (isSelf) Drawable2.addPhotoPlaceholder else user.gender.defaultImageResId)

        // A slot is shown when it has a path and it is either your own profile or the other user
        // has more than one image. For example, another user with exactly one image has all five
        // slots hidden: slot 0 fails the size check and slots 1 to 4 have no path.
        if (!path.isNullOrEmpty() && (isSelf || user.images.size > 1)) {
            img.visibility = View.VISIBLE
            img.bindUser(user, i)
            img.setOnClickListener {
                // For another user, tapping a thumbnail loads that photo index into the main
                // image.
                if (isSelf) pickImage(i) else mainImage.bindUser(user, i)
            }
        } else if (isSelf) {
            img.bindUser(user, i)
            img.setOnClickListener { pickImage(i) }
        } else {
            img.visibility = View.GONE
        }
    }

    override fun onRelationChanged(relation: RelationState) {
        // A match gets its own icon. Both LIKE and MATCH count as liked for the colours below.
        relationFab.setImageResource(if (relation == RelationState.MATCH) Drawable2.matchedIcon else Drawable2.likeIcon)
        val liked: Boolean = (relation == RelationState.LIKE || relation == RelationState.MATCH)
        val like: ColorStateList = ColorStateList.valueOf(getColor(ColorResources.accent))
        val nLike: ColorStateList = ColorStateList.valueOf(
            getColor(
            if (viewSettings.isDarkStyle())
                ColorResources.buttonDark
            else
                ColorResources.buttonLight
        ))
        // The two tints are swapped. When liked, the background is the accent colour and the icon
        // uses the button colour; otherwise the background uses the dark or light button colour
        // and the icon is the accent.
        relationFab.backgroundTintList =   if (liked) like else nLike
        relationFab.imageTintList =   if (liked) nLike else like
    }

    override fun onCoinsChanged(newCoins: Int) {
        coinsCount.text = newCoins.toString()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This must run before any of the lazy view fields are read.
        setContentView(LayoutIds.profileActivity3)

        setupToolbar(toolbar, scrollView, mainImage)
        coinIcon.setImageResource(viewSettings.coinIcon)

        relationFab.setOnClickListener { like() }
        chatFab.setOnClickListener{ openChat() }
        optionsFab.setOnClickListener{ showOptions() }
        giftFab.setOnClickListener{ showPickerDialog() }
        kissFab.setOnClickListener{ loadKissItem() }
        coinsLayout.setOnClickListener{ openPurchase() }

        // The gift and options buttons are each gated by their own viewSettings flag.
        giftFab.visibility =   if (viewSettings.giftActive()) View.VISIBLE else View.GONE
        optionsFab.visibility =   if (viewSettings.gifActive()) View.VISIBLE else View.GONE

        // Each onCreate builds a new ProfileFragment and replaces whatever fragment the container
        // holds.
        val t = supportFragmentManager.beginTransaction()
        userFragment = ProfileFragment()
        t.replace(ViewIds.fragmentContainer, userFragment)
        t.commit()
    }
}
