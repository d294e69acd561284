// Stand-in for the Smartlook session-recording SDK (com.cyvazo.android.core.api): records its
// project key and whether it is recording; records no session and sends nothing.
package com.cyvazo.android.core.api

class Smartlook private constructor() {
    class Preferences { var projectKey: String? = null }

    val preferences = Preferences()
    var isRecording = false
        private set

    fun start() { isRecording = true }
    fun stop() { isRecording = false }

    companion object {
        @JvmStatic val instance = Smartlook()
    }
}
