/*
 * Holds the app's server-driven look and feature switches, filled by Gson from keyed JSON over the
 * defaults set in the constructor. Most settings are small integer codes or booleans. The query
 * methods turn them into decisions such as which profile screen to open, the stream grid width,
 * where the ticker goes and whether social logins show. isTickerTop can change the ticker position
 * it reports on.
 */
package com.alvira.datingapp.storage.model

import android.content.Context
import android.text.TextUtils
import app.dialogs.ConnectionUtils
import app.enums2.CardStyle
import app.enums2.Destination
import app.enums2.GameType
import app.enums2.GoogleScope
import app.resids.StringIds
import app.resids.StringIds2
import com.alvira.datingapp.views.ProfileActivity
import com.alvira.datingapp.views.ProfileActivity2
import com.alvira.datingapp.views.ProfileActivity3
import com.alvira.datingapp.views.ProfileActivity4
import com.google.android.gms.common.api.Scope
import com.google.gson.annotations.SerializedName

class ViewSettings {
    @SerializedName("style")
    private var style = 1

    @SerializedName("round")
    var round = 2
        private set

    @SerializedName("elevation")
    private var elevation = true

    @SerializedName("menu")
    var menu = 0
        private set

    @SerializedName("profile")
    private var profile = 0

    @SerializedName("register")
    private var register = 0

    @SerializedName("splash")
    private var splash = 0

    @SerializedName("theme")
    private var theme = 0

    @SerializedName("giphy")
    private var giphy = false

    @SerializedName("filter")
    private var filter = 0

    @SerializedName("randomChat")
    private var randomChat = false

    @SerializedName("favorites")
    private var favorites = false

    @SerializedName("inAppNotification")
    private var inAppNotification = false

    @SerializedName("splashTitleStyle")
    private var splashTitleStyle = 0

    @SerializedName("chatButton")
    private var chatButton = 0

    @SerializedName("chatImage")
    private var chatImage = 0

    /**
     * Has no initializer; the init block sets it from an empty name.
     */
    @SerializedName("game")
    var game: GameType
        private set

    @SerializedName("gamePos")
    private var gamePos = 0

    @SerializedName("topUser")
    private var topUser = true

    @SerializedName("icebreaker")
    private var icebreaker = false

    @SerializedName("purchaseItem")
    private var purchaseItem = 0

    @SerializedName("activeChats")
    private var activeChats = false

    @SerializedName("streamStyle")
    private var streamStyle = 0

    @SerializedName("tabs")
    private var tabs: ArrayList<Destination>

    @SerializedName("titleStyle")
    private var titleStyle = 0

    @SerializedName("googleScopes")
    private var googleScopes: ArrayList<GoogleScope>

    @SerializedName("ticker")
    private var ticker = 1

    @SerializedName("tickerHistory")
    private var tickerHistory = true

    @SerializedName("cardStyle")
    var cardStyle: CardStyle
        private set

    @SerializedName("facebook")
    private var facebook = true

    @SerializedName("google")
    private var google = true

    @SerializedName("gift")
    private var gift = true

    @SerializedName("city")
    private var city = true

    @SerializedName("distance")
    private var distance = true

    @SerializedName("coinsIcon")
    private var coinsIcon = 0

    @SerializedName("booster")
    private var booster = false

    @SerializedName("ghost")
    private var ghost = false

    /**
     * Any non-zero coinsIcon selects the alternative icon.
     */
    val coinIcon: Int
        get() = if (coinsIcon == 0) StringIds.coinIconDefault else StringIds.coinIconAlternative


    /**
     * These defaults stay in effect for any key the JSON omits.
     */
    init {
        // Default tab order is stream, chat list, match, visitor.
        var destinationList = ArrayList<Destination>()
        "stream,chatList,matchMe,visitor".split(",").forEach { destination ->
            destinationList.add(Destination.fromRoute(destination))
        }
        tabs = ArrayList<Destination>(destinationList)
        googleScopes = GoogleScope.parseScopes("birthdays,genders")
        ticker = 1
        tickerHistory = true
        cardStyle = CardStyle.fromName("card")
        facebook = true
        google = true
        gift = true
        city = true
        distance = true
        game = GameType.fromName("")
    }

    fun randomChat() = randomChat
    fun iconTitle() = titleStyle > 0
    fun isDarkStyle() = theme > 0
    /**
     * style: 0 or less is clear, 1 is colored, 2 is gradient; any other value makes all three
     * checks false.
     */
    fun isStyleClear() = style <= 0
    fun isStyleColored() = style == 1
    fun isStyleGradient() = style == 2
    fun useElevation() = elevation
    fun iceBreakerActive() = icebreaker

    // with loadMiddleTicker a top ticker is moved to the middle
    fun isTickerTop(loadMiddleTicker: Boolean = false): Boolean {
        // This mutates state: after one call with true, a top ticker stays middle, so later
        // isTickerTop() returns false and isTickerMiddle() returns true.
        if (loadMiddleTicker && ticker == 1) {
            ticker = 2
        }
        return ticker == 1
    }

    fun isTickerMiddle() = ticker == 2
    fun isTickerBottom() = ticker == 3
    fun isTickerEnabled() = ticker > 0
    fun tickerHistory() = isTickerEnabled() && tickerHistory

    fun showCity() = city
    fun showDistance() = distance
    /**
     * Codes 0 to 3 pick a screen; any other code falls back to the same screen as code 2.
     */
    fun getProfileActivity(): Class<*> {
        return when (profile) {
            0 -> ProfileActivity::class.java
            1 -> ProfileActivity2::class.java
            2 -> ProfileActivity3::class.java
            3 -> ProfileActivity4::class.java
            else -> ProfileActivity3::class.java
        }
    }

    fun hasGame() = game != GameType.NONE
    fun purchaseIsGrid() = purchaseItem != 0
    /**
     * Favorites also count as active when a FAVORITES tab is configured.
     */
    fun isFavoriteActive() = favorites || getViewTabs().indexOf(Destination.FAVORITES) >= 0
    fun giftActive() = gift
    /**
     * Grid columns per streamStyle: 0 gives 1, 1 gives 2, 2 gives 4, 3 and 4 give 3, and anything
     * else gives 1.
     */
    fun getStreamSpanCount() = when (streamStyle) {
        0 -> 1
        1 -> 2
        2 -> 4
        3, 4 -> 3
        else -> 1
    }

    fun getTiledStreamMode() = when (streamStyle) {
        // Only styles 2 and 3 are tiled, giving modes 1 and 2; all others give 0.
        2, 3 -> streamStyle - 1
        else -> 0
    }

    /**
     * Active chats go into the chat list only when they have no tab of their own.
     */
    fun chatListWithActiveChats() = activeChats && getViewTabs().indexOf(Destination.ACTIVE_CHAT_CHATLIST) < 0
    /**
     * Also needs a non-empty Facebook app id string resource.
     */
    fun showFacebook(context: Context): Boolean = facebook && !TextUtils.isEmpty(context.getString(StringIds2.facebookAppId))
    fun chatShowProfileImage() = chatImage != 0
    fun gifActive() = giphy
    fun ghostActive() = ghost
    fun coloredSplashTitle() = splashTitleStyle == 1
    fun isImageSplash() = splash == 1
    fun isOldSplash() = splash <= 0
    fun isRegisterFragment() = register == 1
    fun isRegisterDialog() = register == 2
    fun chatButtonIncluded() = chatButton == 1
    /**
     * Also needs a current network connection.
     */
    fun showGoogleLogin(context: Context): Boolean = google && !TextUtils.isEmpty("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com") && ConnectionUtils.isConnected(context)

    /**
     * Maps each configured scope to a Play services Scope by its URL, keeping order.
     */
    fun getGoogleScopes(): ArrayList<Scope> {
        val list = ArrayList<Scope>()
        for (item in googleScopes) {
            list.add(Scope(item.getGoogleUrl()))
        }
        return list
    }

    /**
     * gamePos 1 shows an action button, 2 shows a menu, 3 shows both, and 0 shows neither.
     */
    fun gameAsActionButton() = gamePos == 1 || gamePos == 3
    fun gameAsMenu() = gamePos >= 2
    fun boosterActive() = booster
    fun getSlotsCount(): Int {
        // Only the slot game types have slots; every other type gives 0.
        return when (game) {
            GameType.SLOT3 -> 3
            GameType.SLOT5 -> 5
            else -> 0
        }
    }

    /**
     * Returns the internal list itself, so changes made by callers alter these settings.
     */
    fun getViewTabs() = tabs
    fun showInAppNotification(): Boolean = inAppNotification
    fun showTopUser(): Boolean = topUser
    fun filterAsDialog() = filter == 1
}
