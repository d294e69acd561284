/*
 * Builds a card holder for the compact layout by looking up each view by its compact id and
 * handing the views to UserCardHolder, which does all binding and click handling.
 */
package app.cards

import android.content.Context
import android.view.View
import app.resids.AppResources.ViewIds
import com.alvira.datingapp.storage.model.ViewSettings

/**
 * Every slot is looked up, so this layout can show name, city, online dot, like and chat buttons,
 * and the boost frame, badge and highlight.
 */
class CompactCardHolder(
    context: Context,
    viewSettings: ViewSettings,
    view: View,
    showActions: Boolean
) : UserCardHolder(
    context = context,
    viewSettings = viewSettings,
    cardView = view,
    photo = view.findViewById(ViewIds.compact_card_photo),
    nameText = view.findViewById(ViewIds.compact_card_name),
    cityText = view.findViewById(ViewIds.compact_card_city),
    onlineIcon = view.findViewById(ViewIds.compact_card_online),
    likeButton = view.findViewById(ViewIds.compact_card_like),
    chatButton = view.findViewById(ViewIds.compact_card_chat),
    boostFrame = view.findViewById(ViewIds.compact_card_boost_frame),
    boostBadge = view.findViewById(ViewIds.compact_card_boost_badge),
    highlightView = view.findViewById(ViewIds.compact_card_highlight),
    showActions = showActions
)
