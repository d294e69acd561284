// Stand-in for the app-events SDK's settings manager (not here): the settings fetched per
// application id; an id with none fetched gets null.
package settings

object AppSettingsManager {

    val fetched = HashMap<String, Settings>()

    fun querySettings(applicationId: String, forceRefresh: Boolean): Settings? = fetched[applicationId]

    class Settings(private val implicitLoggingEnabled: Boolean) {
        fun isImplicitLoggingEnabled(): Boolean = implicitLoggingEnabled
    }
}
