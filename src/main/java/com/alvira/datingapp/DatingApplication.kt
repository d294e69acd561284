/*
 * Starts the app's shared state and analytics when the process is created, then starts the Adjust
 * and Smartlook SDKs only when tracking is enabled in the stored app data. The companion flags
 * last for the whole process, so each SDK is started at most once until toggleTracking turns
 * tracking off and clears them. Adjust attribution changes are passed on to
 * SplashLoader.sendAttribution with the attribution's adid and tracker name. toggleTracking flips
 * and saves the stored setting, then either starts both SDKs or has Adjust forget the device and
 * stops Smartlook.
 */
package com.alvira.datingapp

import android.app.Application
import android.content.Context
import android.text.TextUtils
import app.repo.SplashLoader
import app.helper.AppHelper
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import com.cyvazo.android.core.api.Smartlook
import app.core.App
import app.analytics.Analytics
import app.startup.BaseContextInitializer

/**
 * This is the main application class. It initializes the app storage and analytics, starts the tracking SDKs
 * when tracking is enabled and registers the activity lifecycle callbacks.
 */
class DatingApplication : Application() {

    private var appHelper: AppHelper? = null

    companion object {
        /**
         * Kept in the companion so the flags belong to the process, not to one instance, and reset
         * to false only when the process restarts or tracking is switched off.
         */
        private var smartlookStarted = false
        private var adjustStarted = false
        /**
         * Held only in memory, so it is false again after every process start until
         * setAnalyticsConsent is called.
         */
        private var analyticsConsent: Boolean = false

        fun getAnalyticsConsent(): Boolean {
            return analyticsConsent
        }

        fun setAnalyticsConsent(analyticsConsent: Boolean) {
            this.analyticsConsent = analyticsConsent
        }

        /**
         * A new SplashLoader is created for each attribution change.
         */
        private fun onAdjustAttribution(application: DatingApplication, attribution: AdjustAttribution) {
            val loader = SplashLoader(application)
            loader.sendAttribution(attribution.adid, attribution.trackerName)
        }
    }

    private fun startAdjust() {
        val app = App.from(this)
        // Both checks matter: the flag stops a second Adjust.onCreate when onCreate and
        // toggleTracking both get here, and the setting keeps the SDK off while tracking is
        // disabled.
        if (!adjustStarted && app.isTrackingEnabled) {
            val appToken = "YOUR_ADJUST_APP_TOKEN"

            val environment = AdjustConfig.ENVIRONMENT_PRODUCTION
            val config = AdjustConfig(this, appToken, environment)


            val secretId = 0L
            val info1: Long = 0
            val info2: Long = 0
            val info3: Long = 0
            val info4: Long = 0
            config.setAppSecret(secretId, info1, info2, info3, info4)

            // The listener keeps a reference to this application instance for the lifetime of the
            // Adjust config.
            config.setOnAttributionChangedListener { attribution -> onAdjustAttribution(this, attribution) }

            Adjust.onCreate(config)
            adjustStarted = true
        }
    }

    private fun startSmartlook() {
        val app = App.from(this)
        if (app.isTrackingEnabled && !smartlookStarted && !TextUtils.isEmpty("")) {
            val instance = Smartlook.instance
            instance.preferences.projectKey = ""
            instance.start()
            smartlookStarted = true
        }
    }

    fun toggleTracking(): Boolean {
        val app = App.from(this)
        // Saved at once so the choice survives a restart; the start methods below read
        // isTrackingEnabled again and see the new value.
        app.setTrackingEnabled(!app.isTrackingEnabled)
        app.save()

        if (app.isTrackingEnabled) {
            startAdjust()
            startSmartlook()
        } else {
            Adjust.gdprForgetMe(this)
            Smartlook.instance.stop()
            // Stopped, so turning tracking on again starts them again
            adjustStarted = false
            smartlookStarted = false
        }
        return app.isTrackingEnabled
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs before onCreate, so BaseContextInitializer has the base context before anything
        // else here initializes.
        BaseContextInitializer.initialize(base)
    }

    override fun onCreate() {
        super.onCreate()

        appHelper = AppHelper(this)
        // App data is initialized before startAdjust and startSmartlook, which read
        // isTrackingEnabled from it.
        App.from(baseContext).init()

        Analytics.init(baseContext)
        startAdjust()
        startSmartlook()

        // Registered last, after storage, analytics and the SDKs are set up.
        registerActivityLifecycleCallbacks(LifecycleCallbacks())
    }

}
