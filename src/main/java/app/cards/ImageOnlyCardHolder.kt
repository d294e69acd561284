/*
 * Builds a card holder for the image-only layout, passing the photo and boost views to
 * UserCardHolder.
 */
package app.cards

import android.content.Context
import android.view.View
import app.resids.AppResources.ViewIds
import com.alvira.datingapp.storage.model.ViewSettings

/**
 * Text, online and button slots are null, so showActions and the text settings change nothing
 * visible here.
 */
class ImageOnlyCardHolder(
    context: Context,
    viewSettings: ViewSettings,
    view: View,
    showActions: Boolean
) : UserCardHolder(
    context = context,
    viewSettings = viewSettings,
    cardView = view,
    photo = view.findViewById(ViewIds.image_card_photo),
    nameText = null,
    cityText = null,
    onlineIcon = null,
    likeButton = null,
    chatButton = null,
    boostFrame = view.findViewById(ViewIds.image_card_boost_frame),
    boostBadge = view.findViewById(ViewIds.image_card_boost_badge),
    highlightView = view.findViewById(ViewIds.image_card_highlight),
    showActions = showActions
)
