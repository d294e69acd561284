// Stand-in for the Giphy SDK's Media model (com.giphy.sdk.core.models): a GIF's id and slug.
package com.giphy.sdk.core.models

data class Media(val id: String, val slug: String? = null)
