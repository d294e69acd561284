/*
 * Builds a card holder for the simple layout, passing the photo, name and boost views to
 * UserCardHolder.
 */
package app.cards

import android.content.Context
import android.view.View
import app.resids.AppResources.ViewIds
import com.alvira.datingapp.storage.model.ViewSettings

/**
 * City, online dot, buttons and highlight are null, so only the name line and boost frame and
 * badge react to bind.
 */
class SimpleCardHolder(
    context: Context,
    viewSettings: ViewSettings,
    view: View,
    showActions: Boolean
) : UserCardHolder(
    context = context,
    viewSettings = viewSettings,
    cardView = view,
    photo = view.findViewById(ViewIds.simple_card_photo),
    nameText = view.findViewById(ViewIds.simple_card_name),
    cityText = null,
    onlineIcon = null,
    likeButton = null,
    chatButton = null,
    boostFrame = view.findViewById(ViewIds.simple_card_boost_frame),
    boostBadge = view.findViewById(ViewIds.simple_card_boost_badge),
    highlightView = null,
    showActions = showActions
)
