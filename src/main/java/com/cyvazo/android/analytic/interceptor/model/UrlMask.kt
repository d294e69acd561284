/*
 * Holds a regex and a replacement string (default "<sensitive>"); a String pattern is compiled to
 * Regex first.
 */
package com.cyvazo.android.analytic.interceptor.model

data class UrlMask @JvmOverloads constructor(
    val regex: Regex,
    val replacement: String = "<sensitive>"
) {
    @JvmOverloads
    constructor(regex: String, replacement: String = "<sensitive>") : this(Regex(regex), replacement)
}
