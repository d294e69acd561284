package app.startup

import android.content.Context

/**
 * Runs from DatingApplication.attachBaseContext, before onCreate. Nothing the app reads later needs
 * the base context prepared, so there is nothing to set up.
 */
object BaseContextInitializer {
    fun initialize(context: Context) {}
}
