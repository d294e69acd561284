package events

import android.os.Bundle
import android.text.TextUtils
import app.enums2.Destination
import org.greenrobot.eventbus.EventBus

/**
 * Asks the main screen to open a destination; data holds the "userId" a profile or chat needs.
 */
class NavigatorEvent(val target: Destination, val data: Bundle?) {
    companion object {
        /**
         * An empty param posts an empty bundle.
         */
        fun post(target: Destination, param: String?) {
            val data = Bundle()
            if (!TextUtils.isEmpty(param)) {
                data.putString("userId", param)
            }
            EventBus.getDefault().post(NavigatorEvent(target, data))
        }
    }
}
