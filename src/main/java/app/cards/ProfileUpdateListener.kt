package app.cards

import com.alvira.datingapp.storage.model.Profile

/** Told when an about-me row changed the profile (in place). */
interface ProfileUpdateListener {
    fun onProfileUpdated(profile: Profile)
}
