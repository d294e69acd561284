/*
 * Holds the whole persisted app state in one object. The constructor loads every field from the
 * app_state preferences through reload, and save writes them all back at once, with objects as
 * Gson JSON and the rest as primitives. Setters change only memory, so a change is kept only after
 * save or one of its aliases is called; updateViewSettings and clear save on their own. Callers
 * get the instance through from and its aliases, which share one cached object per context.
 */
package app.core

import android.content.Context
import app.repo.RelationNotifier
import app.repo.SyncManager
import com.alvira.datingapp.storage.model.Client
import com.alvira.datingapp.storage.model.RatingData
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.ViewSettings
import com.google.gson.Gson

/**
 * The app state: the signed-in user, the device Client, the view settings and what the screens
 * keep between starts. One instance per process, kept in SharedPreferences (objects as JSON).
 */
class App(private val context: Context) {
    private val prefs = context.getSharedPreferences("app_state", Context.MODE_PRIVATE)
    private val gson = Gson()

    var currentUser: User? = null
    private var userId: String? = null
    /**
     * The JvmName annotations give these property accessors JVM names that do not clash with the
     * explicit getX, isX and setX functions further down, which would otherwise have the same
     * signatures.
     */
    @get:JvmName("client") var settings = Client()
    @get:JvmName("viewSettingsValue") var viewSettings = ViewSettings()
    private var ratingData = RatingData()
    @get:JvmName("counterValues") var counters = Counters()
    @get:JvmName("trackingEnabled") @set:JvmName("trackingEnabled") var isTrackingEnabled = false
    private var bonusCoins = 0
    private var emailPrompts = 0
    private var lastPrompt = 0L
    private var allChatsLoaded = false
    var isLikesEnd = false
    var isVisitsEnd = false
    var isFavoritesEnd = false
    var lastUpdate = 0L

    @get:JvmName("userValue") val user: User? get() = currentUser
    @get:JvmName("syncManagerValue") val syncManager = SyncManager()

    init {
        reload()
    }

    /** Called once per process start: loads the state and counts the start for the rating prompt. */
    fun init() {
        ratingData.appStarts++
        save()
    }

    fun reload() {
        // read gives null for a missing key, so currentUser stays null when no user was saved,
        // while the other objects fall back to fresh defaults.
        currentUser = read(prefs.getString("user", null), User::class.java)
        userId = prefs.getString("userId", null)
        settings = read(prefs.getString("client", null), Client::class.java) ?: Client()
        viewSettings = read(prefs.getString("viewSettings", null), ViewSettings::class.java) ?: ViewSettings()
        ratingData = read(prefs.getString("ratingData", null), RatingData::class.java) ?: RatingData()
        counters = read(prefs.getString("counters", null), Counters::class.java) ?: Counters()
        isTrackingEnabled = prefs.getBoolean("tracking", false)
        bonusCoins = prefs.getInt("bonusCoins", 0)
        emailPrompts = prefs.getInt("emailPrompts", 0)
        lastPrompt = prefs.getLong("lastPrompt", 0)
        allChatsLoaded = prefs.getBoolean("allChatsLoaded", false)
        isLikesEnd = prefs.getBoolean("likesEnd", false)
        isVisitsEnd = prefs.getBoolean("visitsEnd", false)
        isFavoritesEnd = prefs.getBoolean("favoritesEnd", false)
        lastUpdate = prefs.getLong("lastUpdate", 0)
    }

    /**
     * Only a null string counts as absent; any stored text goes to Gson as it is, and malformed
     * JSON makes Gson throw out of reload.
     */
    private fun <T> read(json: String?, type: Class<T>): T? = if (json == null) null else gson.fromJson(json, type)

    /**
     * Synchronized so that two callers cannot interleave their edits. commit writes before
     * returning, so the calling thread blocks until the values are stored.
     */
    @Synchronized
    fun save() {
        // A null user is stored by putString with null, which removes the key, and read then turns
        // the missing key back into null.
        prefs.edit()
            .putString("user", currentUser?.let { gson.toJson(it) })
            .putString("userId", userId)
            .putString("client", gson.toJson(settings))
            .putString("viewSettings", gson.toJson(viewSettings))
            .putString("ratingData", gson.toJson(ratingData))
            .putString("counters", gson.toJson(counters))
            .putBoolean("tracking", isTrackingEnabled)
            .putInt("bonusCoins", bonusCoins)
            .putInt("emailPrompts", emailPrompts)
            .putLong("lastPrompt", lastPrompt)
            .putBoolean("allChatsLoaded", allChatsLoaded)
            .putBoolean("likesEnd", isLikesEnd)
            .putBoolean("visitsEnd", isVisitsEnd)
            .putBoolean("favoritesEnd", isFavoritesEnd)
            .putLong("lastUpdate", lastUpdate)
            .commit()
    }

    fun persist() = save()
    fun commit() = save()

    /** Logout: drops what belongs to the signed-in user; the device Client, view settings, tracking choice and rating data stay. */
    fun clear() {
        currentUser = null
        userId = null
        counters = Counters()
        bonusCoins = 0
        emailPrompts = 0
        lastPrompt = 0
        allChatsLoaded = false
        isLikesEnd = false
        isVisitsEnd = false
        isFavoritesEnd = false
        lastUpdate = 0
        // Saves at once, so the logout holds even if no later save happens.
        save()
    }

    fun getUser() = currentUser
    fun setUser(user: User?) { currentUser = user }
    fun getUserId() = userId
    fun setUserId(id: String?) { userId = id }

    fun getViewSettings() = viewSettings
    fun viewSettings() = viewSettings
    fun getSettings() = viewSettings
    fun updateViewSettings(viewSettings: ViewSettings) {
        this.viewSettings = viewSettings
        save()
    }

    fun isTrackingEnabled() = isTrackingEnabled
    fun setTrackingEnabled(enabled: Boolean) { isTrackingEnabled = enabled }

    /** Coins granted on e-mail confirmation; the verify dialog shows them as pending. */
    fun setBonusCoins(coins: Int) { bonusCoins = coins }
    fun pendingCount() = bonusCoins

    fun emailPromptCount() = emailPrompts
    fun lastPromptMillis() = lastPrompt
    /** Records a shown prompt: its time and one more toward the prompt limit. */
    fun setLastPromptMillis(millis: Long) {
        lastPrompt = millis
        // Each call counts one more prompt, even with the same time, and nothing here saves it.
        emailPrompts++
    }

    /**
     * Returns ratingData; the Client is read through the settings property.
     */
    fun settings() = ratingData
    fun saveSettings() = save()
    fun getRatingData() = ratingData
    fun saveRatingData() = save()

    fun isAllChatsLoaded() = allChatsLoaded
    fun setAllChatsLoaded(loaded: Boolean) { allChatsLoaded = loaded }

    fun getSyncManager() = syncManager
    /**
     * Builds a new RelationNotifier on each call, unlike syncManager, which is made once per App.
     */
    fun getNotifier() = RelationNotifier(context)

    fun getCounters() = counters
    fun getUnreadCounter() = counters

    companion object AppCompanion {
        @Volatile private var instance: App? = null

        @Synchronized
        fun from(context: Context): App {
            val appContext = context.applicationContext ?: context
            // The cached App is reused only for the very same context object. A different one
            // builds a new App, which reloads from preferences and replaces the cache, so the
            // older instance and its unsaved changes stop being shared.
            return instance?.takeIf { it.context === appContext } ?: App(appContext).also { instance = it }
        }

        /**
         * Each of these returns the same object as from.
         */
        fun getInstance(context: Context) = from(context)
        operator fun get(context: Context) = from(context)
        fun getAppContext(context: Context) = from(context)
        fun getComponent(context: Context) = from(context)
        fun getAppComponent(context: Context) = from(context)
    }
}
