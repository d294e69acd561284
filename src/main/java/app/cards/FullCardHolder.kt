/*
 * Builds a card holder for the full layout by looking up each view by its full-card id and handing
 * the views to UserCardHolder for binding and clicks.
 */
package app.cards

import android.content.Context
import android.view.View
import app.resids.AppResources.ViewIds
import com.alvira.datingapp.storage.model.ViewSettings

/**
 * Every slot is looked up, so name, city, online dot, like and chat buttons, and the boost frame,
 * badge and highlight can all appear.
 */
class FullCardHolder(
    context: Context,
    viewSettings: ViewSettings,
    view: View,
    showActions: Boolean
) : UserCardHolder(
    context = context,
    viewSettings = viewSettings,
    cardView = view,
    photo = view.findViewById(ViewIds.full_card_photo),
    nameText = view.findViewById(ViewIds.full_card_name),
    cityText = view.findViewById(ViewIds.full_card_city),
    onlineIcon = view.findViewById(ViewIds.full_card_online),
    likeButton = view.findViewById(ViewIds.full_card_like),
    chatButton = view.findViewById(ViewIds.full_card_chat),
    boostFrame = view.findViewById(ViewIds.full_card_boost_frame),
    boostBadge = view.findViewById(ViewIds.full_card_boost_badge),
    highlightView = view.findViewById(ViewIds.full_card_highlight),
    showActions = showActions
)
