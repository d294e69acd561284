package app.media

import java.util.HashMap
import java.util.HashSet

/**
 * Keeps a separate set of media ids per response id, so one media id can count as new once for
 * each response.
 */
class MediaIdTracker {

    private val responseMedia: HashMap<String, HashSet<String>> = HashMap()

    fun clear() {
        responseMedia.clear()
    }

    // Returns true if the media id was not yet recorded for this response.
    fun addMediaId(mediaId: String, responseId: String): Boolean {
        val mediaSet = responseMedia[responseId]
        if (mediaSet != null) {
            if (!mediaSet.contains(mediaId)) {
                mediaSet.add(mediaId)
                return true
            }
            return false
        } else {
            // The first id seen for a response creates its set, so this branch always reports a
            // new id.
            responseMedia[responseId] = hashSetOf(mediaId)
            return true
        }
    }
}
