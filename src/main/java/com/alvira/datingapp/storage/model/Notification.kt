/*
 * Gson model of a stored notification: its destination, title, text, image and time, filled either
 * from JSON or from NotificationData.
 */
package com.alvira.datingapp.storage.model

import com.google.gson.annotations.SerializedName
import app.notifications.NotificationData
import app.enums2.Destination

class Notification() {
    var ownId: Long = 0

    @SerializedName("type")
    var view: Destination = Destination.STREAM

    @SerializedName("params")
    var viewParam: String? = null

    @SerializedName("title")
    var title: String? = ""

    @SerializedName("text")
    var text: String = ""

    @SerializedName("imageURL")
    var image: String = ""

    @SerializedName("timestamp")
    var timestamp: Long = 0

    /**
     * Copies image, title, text and view, and stamps the current time instead of a timestamp from
     * data; ownId and viewParam stay unchanged.
     */
    fun fromNotificationData(data: NotificationData) {
        timestamp = System.currentTimeMillis()
        image = data.image
        title = data.title
        text = data.text
        view = data.view
    }
}
