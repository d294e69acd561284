package com.cyvazo.android.analytic.interceptor.model

import patterns.PlaceholderFormatter

data class UrlMask @JvmOverloads constructor(
    val regex: PlaceholderFormatter,
    val replacement: String = "<sensitive>"
) {
    /**
     * Wraps a raw pattern string, keeping the same default replacement.
     */
    @JvmOverloads
    constructor(regex: String, replacement: String = "<sensitive>") : this(PlaceholderFormatter(regex), replacement)
}
