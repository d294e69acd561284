package com.alvira.datingapp.views

import app.cards.UserImageHelper
import com.alvira.datingapp.storage.model.User

/**
 * ProfileEditActivity's hooks on UserImageHelper: a changed image changes the user shown and
 * leaves images to save.
 */
abstract class PhotoActionListener : UserImageHelper.ImageChangeListener {
    abstract fun onImageCountChanged(count: Int)
    abstract fun onUserChanged(user: User?)
    abstract fun onImagesChanged()

    override fun onImageChanged(selectedIndex: Int) {
        onUserChanged(null)
        onImagesChanged()
    }
}
