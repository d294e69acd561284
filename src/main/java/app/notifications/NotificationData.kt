package app.notifications

import app.enums2.Destination

/** The content of a pushed notification: its kind, the user it is about, the text and the screen it opens. */
class NotificationData {
    var image: String = ""
    var title: String? = ""
    var text: String = ""
    var view: Destination = Destination.STREAM
    private var type: ItemType = ItemType.TICKER
    private var userId: String = ""
    private var params = HashMap<String, String>()

    fun getType() = type
    fun getUserId() = userId
    fun target() = view
    fun parameters(): Map<String, String> = params
}
