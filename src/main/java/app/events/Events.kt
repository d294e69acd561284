package app.events

import app.notifications.NotificationData
import com.alvira.datingapp.storage.model.BonusInfo
import com.alvira.datingapp.storage.model.Chat
import com.alvira.datingapp.storage.model.Filter
import com.alvira.datingapp.storage.model.Notification
import com.alvira.datingapp.storage.model.enums.ShopItemType

// Events handed on through EventBus.getDefault(); subscribers take them on the main thread.

class BonusEvent(val bonusInfo: BonusInfo?)

class ChatDeleted(val chat: Chat)

class FilterChangedEvent(val filter: Filter)

/** A pushed or loaded notification, with the data it came from. */
class MatchEvent(val notification: Notification, val notificationData: NotificationData)

class NotificationReceived(val notification: Notification)

/** The free count of a shop item type has changed. */
class ShopItemsUpdated(val shopItemType: ShopItemType, val freeCount: Int)
