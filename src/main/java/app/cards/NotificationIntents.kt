/*
 * Builds the PendingIntent that a notification launches, and converts deep link query parameters
 * into a Bundle. The notification's target and each of its non-empty parameters become extras on a
 * MainActivity intent that starts in a fresh task. parseDeepLinkBundle copies only the six known
 * query keys. It renames user_id to userId and stores the two age bounds as ints.
 */
package app.cards

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import app.notifications.NotificationData
import com.alvira.datingapp.views.MainActivity

abstract class NotificationIntents {

  companion object {

    fun createPendingIntent(context: Context, data: NotificationData) : PendingIntent {
      val intent = MainActivity.createIntent(context)
      // Clearing the task makes MainActivity the sole activity when the notification is opened.
      intent.flags =
        (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
      // The target is stored as its toString() form under "target", and the parameters are added
      // after it.
      intent.putExtra("target", data.target().toString())
      for (key in data.parameters().keys) {
        // Null or empty values are not added as extras.
        val targetParameter = data.parameters()[key]
        if (!TextUtils.isEmpty(targetParameter)) {
          intent.putExtra(key, targetParameter)
        }
      }
      // From API 31 a mutability flag is required beside FLAG_UPDATE_CURRENT. Every notification
      // uses request code 0, so the extras of the latest one replace those of the earlier.
      val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
      return PendingIntent.getActivity(
        context,
        0,
        intent,
        flag
      )
    }

    fun parseDeepLinkBundle(uri:Uri) : Bundle {
      val extras = Bundle()
      val queryParameterNames = uri.queryParameterNames
      // A missing query key puts nothing in the Bundle, so readers must check for the key rather
      // than rely on a default.
      if (queryParameterNames.contains("user_id")) {
        extras.putString("userId",uri.getQueryParameter("user_id"))
      }
      if (queryParameterNames.contains("gender")) {
        extras.putString("gender",uri.getQueryParameter("gender"))
      }
      if (queryParameterNames.contains("city")) {
        extras.putString("city", uri.getQueryParameter("city"))
      }
      if (queryParameterNames.contains("country")) {
        extras.putString("country", uri.getQueryParameter("country"))
      }
      if (queryParameterNames.contains("age_from")) {
        // A value such as "abc", or an empty value, makes toInt() throw NumberFormatException. The
        // exception is not caught here.
        extras.putInt("age_from", uri.getQueryParameter("age_from")!!.toInt())
      }
      if (queryParameterNames.contains("age_to")) {
        extras.putInt("age_to", uri.getQueryParameter("age_to")!!.toInt())
      }
      return extras
    }
  }

}
