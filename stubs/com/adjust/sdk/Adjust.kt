// Stand-in for the Adjust SDK (com.adjust.sdk): records the config it is started with, the events
// it is given and a forget-me request; sends nothing.
package com.adjust.sdk

import android.content.Context

class AdjustAttribution(val adid: String?, val trackerName: String?)

fun interface OnAttributionChangedListener { fun onAttributionChanged(attribution: AdjustAttribution) }

class AdjustConfig(val context: Context, val appToken: String, val environment: String) {
    var appSecret: LongArray? = null
        private set
    var onAttributionChangedListener: OnAttributionChangedListener? = null
        private set

    fun setAppSecret(secretId: Long, info1: Long, info2: Long, info3: Long, info4: Long) {
        appSecret = longArrayOf(secretId, info1, info2, info3, info4)
    }

    fun setOnAttributionChangedListener(listener: OnAttributionChangedListener) { onAttributionChangedListener = listener }

    companion object {
        const val ENVIRONMENT_PRODUCTION = "production"
    }
}

class AdjustEvent(val eventToken: String) {
    val callbackParameters = LinkedHashMap<String, String>()
    var revenue: Double? = null
        private set
    var currency: String? = null
        private set

    fun addCallbackParameter(key: String, value: String) { callbackParameters[key] = value }
    fun setRevenue(revenue: Double, currency: String) { this.revenue = revenue; this.currency = currency }
}

object Adjust {
    @JvmStatic val events = ArrayList<AdjustEvent>()
    @JvmStatic var config: AdjustConfig? = null
        private set
    @JvmStatic var forgotten = false
        private set

    @JvmStatic fun onCreate(config: AdjustConfig) { this.config = config; forgotten = false }
    /**
     * Ignores the context and only sets a flag, which a later onCreate clears; the real SDK sends
     * a forget request and stops tracking the device.
     */
    @JvmStatic fun gdprForgetMe(context: Context) { forgotten = true }
    @JvmStatic fun trackEvent(event: AdjustEvent) { events.add(event) }
}
