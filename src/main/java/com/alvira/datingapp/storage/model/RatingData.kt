/*
 * Counters and a flag that decide when to show a rating dialog.
 */
package com.alvira.datingapp.storage.model

import android.content.Context
import com.google.gson.annotations.SerializedName
import app.dialogs.ConnectionUtils

class RatingData {
    @SerializedName("appStart")
    var appStarts: Int = 0

    @SerializedName("purchases")
    var purchases: Int = 0

    @SerializedName("rating")
    var rating: Int = 0

    @SerializedName("canShowDialog")
    var canShowDialog: Boolean = true

    /**
     * True only when online, canShowDialog is set and at least two purchases exist; then a
     * purchase call needs an even count, e.g. 4 purchases, while other calls need appStarts
     * divisible by 5, e.g. 10 starts.
     */
    fun showDialog(context: Context, purchase: Boolean = false): Boolean {
        if (ConnectionUtils.isConnected(context) && canShowDialog) {
            if(purchases >= 2 && (purchase && purchases % 2 == 0 || !purchase && appStarts % 5 == 0)) {
                return true
            }
        }
        return false
    }
}
