/*
 * Fills one user card from a User. Every view slot is optional, so one class serves layouts with
 * or without text and actions. The constructor wires the card click to the profile screen, the
 * like button to a LIKE relation and the chat button to the chat screen. Each handler reads the
 * user stored by the last bind and does nothing before the first bind. updateLikeButton redraws
 * the like button from the current relation, both on bind and right after a like.
 */
package app.cards

import android.content.Context
import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.dialogs.DateFormatter
import app.dialogs.LegalTextHelper
import app.repo.RelationRepository
import app.resids.AppResources.ColorResources
import app.resids.AppResources.DimenResources
import app.resids.AppResources.Drawable2
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.ViewSettings
import com.alvira.datingapp.storage.model.enums.RelationState
import com.alvira.datingapp.views.BaseProfileActivity
import com.alvira.datingapp.views.ChatActivity
import com.alvira.datingapp.widgets.NetworkImage
import com.google.android.material.floatingactionbutton.FloatingActionButton

abstract class UserCardHolder(
    val context: Context,
    private val viewSettings: ViewSettings,
    private val cardView: View,
    private val photo: NetworkImage?,
    private val nameText: TextView?,
    private val cityText: TextView?,
    private val onlineIcon: ImageView?,
    private val likeButton: ImageView?,
    private val chatButton: ImageView?,
    private val boostFrame: View?,
    private val boostBadge: View?,
    private val highlightView: View?,
    private val showActions: Boolean
) : CardViewHolder(cardView) {

    private var user: User? = null

    init {
        // Обрезка фото по контуру
        photo?.clipToOutline = true

        // Клик по карточке -> профиль
        cardView.setOnClickListener {
            openProfile(it)
        }

        // Лайк
        likeButton?.setOnClickListener {
            onLikeClicked()
        }

        // Чат
        chatButton?.setOnClickListener {
            user?.let { ChatActivity.start(context, it) }
        }
    }

    private fun openProfile(v: View) {
        val current = user ?: return
        BaseProfileActivity.startProfile(context, viewSettings, current)
    }

    private fun onLikeClicked() {
        val current = user ?: return
        // A user who is already liked or matched is left alone, so repeated taps send no second
        // relation and a match never turns back into a plain like.
        if (current.relation == RelationState.MATCH || current.relation == RelationState.LIKE) return
        // The relation is set locally first, so updateLikeButton below shows the liked state
        // straight away.
        current.relation = RelationState.LIKE
        RelationRepository(context).createRelation(RelationState.LIKE, current)
        updateLikeButton(current)
    }

    /**
     * Text is hidden only for a single column with variant 3 or more. For example, columns 1 and
     * variant 3 hide it, while columns 2 and variant 5 show it.
     */
    open fun bind(user: User, columns: Int = 1, variant: Int = 1) {
        this.user = user

        // 0 — текст скрыт
        val textMode = if (columns <= 1 && variant >= 3) 0 else 1

        // Фото
        photo?.bindUser(user)

        // Действия (лайк/чат)
        if (showActions) {
            // Buttons are shown and redrawn only when showActions is set; null button slots skip
            // this.
            likeButton?.visibility = View.VISIBLE
            chatButton?.visibility = View.VISIBLE
            updateLikeButton(user)
        } else {
            likeButton?.visibility = View.GONE
            chatButton?.visibility = View.GONE
        }

        // Boost-рамка
        val highlightMargin = if (viewSettings.boosterActive() && user.booster) 6 else 0
        // The margin is 6 pixels when boosting is active in settings and the user is boosted, else
        // 0. The same value drives the badge and highlight, so all three change together.
        boostFrame?.let {
            // The cast requires the frame's parent to give it margin layout params; any other type
            // throws ClassCastException.
            val params = it.layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(highlightMargin, highlightMargin, highlightMargin, highlightMargin)
            // Assigning layoutParams again makes the view lay itself out anew, so the new margins
            // take effect.
            it.layoutParams = params
        }
        boostBadge?.visibility = if (highlightMargin > 0) View.VISIBLE else View.GONE
        highlightView?.visibility = if (highlightMargin > 0) View.VISIBLE else View.GONE

        // Текст
        if (textMode > 0) {
            // An age of 0 or less is left out: username user1 aged 29 shows "user1, 29", and
            // without a valid age just "user1".
            val age = DateFormatter.calculateAge(user.birthday)
            val title = "${user.username}${if (age > 0) ", $age" else ""}"

            nameText?.visibility = View.VISIBLE
            cityText?.visibility = View.VISIBLE
            onlineIcon?.visibility = View.VISIBLE

            nameText?.text = title
            cityText?.text = LegalTextHelper.formatDistance(viewSettings, user.city, user.distance)
            onlineIcon?.setImageResource(
                if (user.isOnline) Drawable2.ic_dot_online else Drawable2.ic_dot_offline
            )

            if (textMode > 1) {
                val nameSize = if (textMode == 3) DimenResources.DIMEN_TEXT_MEDIUM else DimenResources.DIMEN_TEXT_LARGE
                val citySize = if (textMode == 3) DimenResources.DIMEN_TEXT_SMALL else DimenResources.DIMEN_TEXT_MEDIUM
                nameText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(nameSize))
                cityText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(citySize))
            }
        } else {
            nameText?.visibility = View.GONE
            cityText?.visibility = View.GONE
            onlineIcon?.visibility = View.GONE
        }
    }

    private fun updateLikeButton(user: User) {
        // Liked or matched counts as active, but only a match gets the filled heart; a plain like
        // keeps the outline icon and shows through the selected state and tint.
        val isActive = user.relation == RelationState.LIKE || user.relation == RelationState.MATCH
        val iconRes = when (user.relation) {
            RelationState.MATCH -> Drawable2.ic_heart_fill
            else -> Drawable2.ic_heart_outline
        }

        likeButton?.setImageResource(iconRes)
        likeButton?.isSelected = isActive

        // The active and idle tints swap places: an active button has a pink background with a
        // neutral icon, and an idle one the reverse. The neutral color is the dark surface in dark
        // style, otherwise the primary text color.
        if (likeButton is FloatingActionButton) {
            val activeTint = ColorStateList.valueOf(context.getColor(ColorResources.COLOR_ACCENT_PINK))
            val idleTint = ColorStateList.valueOf(
                context.getColor(
                    if (viewSettings.isDarkStyle()) ColorResources.COLOR_SURFACE_DARK else ColorResources.COLOR_TEXT_PRIMARY
                )
            )

            likeButton.backgroundTintList = if (isActive) activeTint else idleTint
            likeButton.imageTintList = if (isActive) idleTint else activeTint
        }
    }
}
