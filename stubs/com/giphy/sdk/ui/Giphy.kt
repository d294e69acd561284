// Stand-in for the Giphy UI SDK's entry points (com.giphy.sdk.ui): configure records the API key;
// no Giphy service is called.
package com.giphy.sdk.ui

import android.content.Context

enum class GPHContentType { gif }

object Giphy {
    @JvmStatic var apiKey: String? = null
        private set

    @JvmStatic fun configure(context: Context, apiKey: String) { this.apiKey = apiKey }
}
