package app.dialogs

import android.content.Context
import android.text.format.DateUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The date layouts: the backend's, and the ones shown to the user.
 */
enum class DateFormatType(val pattern: String) {
    BACKEND_DATE("yyyy-MM-dd"),
    FRONTEND_DATE_SHORT("dd.MM.yyyy"),
    // The short date, but a time of today reads as the word for today.
    FRONTEND_DATE_SHORT_WITH_TODAY("dd.MM.yyyy"),
    FRONTEND_TIME("HH:mm")
}

/**
 * Parses and formats backend and frontend dates, and gives ages and countdown texts.
 */
abstract class DateFormatter {
    companion object {
        /**
         * A chat stays active for a day after its last message.
         */
        fun computeActive(lastMessageTime: Long): Long = lastMessageTime + DateUtils.DAY_IN_MILLIS

        /**
         * Strict: "31.02.1990" or a backend date given as a frontend one yields null.
         */
        private fun parse(date: String, type: DateFormatType): Date? {
            val format = SimpleDateFormat(type.pattern, Locale.US)
            format.isLenient = false
            return try { format.parse(date) } catch (e: ParseException) { null }
        }

        /**
         * An unreadable date gives the current time.
         */
        fun parseDate(date: String, type: DateFormatType): Long = parse(date, type)?.time ?: System.currentTimeMillis()

        fun formatDate(context: Context?, millis: Long, type: DateFormatType): String {
            if (type == DateFormatType.FRONTEND_DATE_SHORT_WITH_TODAY && isToday(millis)) {
                return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString()
            }
            return SimpleDateFormat(type.pattern, Locale.US).format(Date(millis))
        }

        fun format(context: Context?, millis: Long, type: DateFormatType) = formatDate(context, millis, type)

        /**
         * Rewrites a date from one layout into another; an unreadable date gives "", which the
         * registration check reports as an invalid birthday.
         */
        fun convertDate(context: Context?, date: String, from: DateFormatType, to: DateFormatType): String {
            val parsed = parse(date, from) ?: return ""
            return formatDate(context, parsed.time, to)
        }

        fun convert(context: Context?, date: String, from: DateFormatType, to: DateFormatType) = convertDate(context, date, from, to)

        /**
         * Full years since a backend date; a missing or unreadable birthday gives 0.
         */
        fun calculateAge(birthday: String?): Int {
            val date = if (birthday == null) null else parse(birthday, DateFormatType.BACKEND_DATE)
            if (date == null) {
                return 0
            }
            val birth = Calendar.getInstance()
            birth.time = date
            val today = Calendar.getInstance()
            val age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR)
            // One year less until this year's birthday is reached.
            val beforeBirthday = today.get(Calendar.MONTH) * 100 + today.get(Calendar.DAY_OF_MONTH) <
                    birth.get(Calendar.MONTH) * 100 + birth.get(Calendar.DAY_OF_MONTH)
            return if (beforeBirthday) age - 1 else age
        }

        fun age(birthday: String?) = calculateAge(birthday)

        /**
         * Hours, minutes and seconds left, e.g. 90 000 ms gives "00:01:30"; hours go past 24.
         */
        fun formatCountdown(millis: Long): String {
            val seconds = millis / 1000
            return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
        }

        fun formatRemainingTime(millis: Long) = formatCountdown(millis)

        fun isToday(millis: Long): Boolean = DateUtils.isToday(millis)

        fun getTimezone(): String = TimeZone.getDefault().id
    }
}
