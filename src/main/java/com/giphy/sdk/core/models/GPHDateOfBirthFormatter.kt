/*
 * Formats dates of birth as yyyy-MM-dd from a LocalDate or a Date, and checks that a string has
 * that shape, logging a warning when it does not. Dates go through one shared UTC formatter used
 * under a lock.
 */
package com.giphy.sdk.core.models

import logging.Logger
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object GPHDateOfBirthFormatter {

    /**
     * Checks shape only, not ranges, so "2023-99-99" still counts as valid.
     */
    private val regex = Regex("^\\d{4}-\\d{2}-\\d{2}$")

    private val dateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
        // With UTC, the same Date gives the same day on every device time zone.
        timeZone = TimeZone.getTimeZone("UTC")
        isLenient = false
    }

    private val localDateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

    @JvmStatic
    fun dobISOString(localDate: LocalDate): String {
        return localDate.format(localDateFormatter)
    }

    @JvmStatic
    fun dobISOString(date: Date): String {
        // SimpleDateFormat is not thread-safe
        synchronized(dateFormatter) {
            return dateFormatter.format(date)
        }
    }

    @JvmStatic
    internal fun isValidISODate(string: String): Boolean {
        val isValid = regex.matches(string)
        if (!isValid) {
            Logger.tag("⚠ [GiphySDK]").log("Invalid DOB format: \"$string\". Expected yyyy-MM-dd.")
        }
        return isValid
    }
}
