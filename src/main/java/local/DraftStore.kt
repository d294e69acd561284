package local

import android.content.Context
import android.content.SharedPreferences

/** The unsent text of each chat, kept across starts. */
class DraftStore private constructor(private val prefs: SharedPreferences) {

    fun getDraft(foreignUserId: String): String? = prefs.getString(foreignUserId, null)

    /** An empty text drops the draft. */
    fun saveDraft(foreignUserId: String, text: String) {
        if (text.isEmpty()) prefs.edit().remove(foreignUserId).apply()
        else prefs.edit().putString(foreignUserId, text).apply()
    }

    companion object {
        fun getInstance(context: Context) = DraftStore(context.getSharedPreferences("drafts", Context.MODE_PRIVATE))
    }
}
