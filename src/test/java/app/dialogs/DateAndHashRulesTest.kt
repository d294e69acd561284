/*
 * Checks DateFormatter's conversions between the backend's yyyy-MM-dd and the frontend's
 * dd.MM.yyyy dates, its age and countdown arithmetic, and Md5Utils' digests. Ages are tested
 * against birthdays built relative to today, so the checks hold on any day they run.
 */
package app.dialogs

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DateAndHashRulesTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Gives today moved back yearsBack years and then by daysShift days, as yyyy-MM-dd. Locale.US
     * keeps the digits ASCII under any default locale. With (18, -1) the 18th birthday was
     * yesterday; with (18, 1) it is tomorrow.
     */
    private fun backendDate(yearsBack: Int, daysShift: Int): String {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.YEAR, -yearsBack)
        calendar.add(Calendar.DAY_OF_MONTH, daysShift)
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.time)
    }

    @Test
    fun birthdaysConvertBetweenBackendAndFrontendAndRejectImpossibleDates() {
        assertEquals("14.05.1993", DateFormatter.convertDate(context, "1993-05-14", DateFormatType.BACKEND_DATE, DateFormatType.FRONTEND_DATE_SHORT))
        assertEquals("1993-05-14", DateFormatter.convert(context, "14.05.1993", DateFormatType.FRONTEND_DATE_SHORT, DateFormatType.BACKEND_DATE))
        // A day that does not exist gives an empty result instead of rolling over into March.
        assertEquals("", DateFormatter.convert(context, "31.02.1993", DateFormatType.FRONTEND_DATE_SHORT, DateFormatType.BACKEND_DATE))
        // Input that is not in the source format is refused the same way.
        assertEquals("", DateFormatter.convert(context, "1993-05-14", DateFormatType.FRONTEND_DATE_SHORT, DateFormatType.BACKEND_DATE))
    }

    @Test
    fun ageCountsOnlyFullYears() {
        assertEquals(18, DateFormatter.age(backendDate(18, 0)))
        assertEquals(18, DateFormatter.calculateAge(backendDate(18, -1)))
        assertEquals(17, DateFormatter.calculateAge(backendDate(18, 1)))
        // A missing birthday, or one in the frontend format, counts as age 0.
        assertEquals(0, DateFormatter.calculateAge(null))
        assertEquals(0, DateFormatter.calculateAge("14.05.1993"))
    }

    @Test
    fun countdownShowsHoursPastADay() {
        // 90 000 ms is 1 min 30 s.
        assertEquals("00:01:30", DateFormatter.formatCountdown(90_000))
        // The last 999 ms are dropped. 90 059 s is 25 h and 59 s, and the hours go past 24 instead
        // of wrapping.
        assertEquals("25:00:59", DateFormatter.formatRemainingTime(90_059_999))
    }

    @Test
    fun passwordsGoOutAsLowercaseMd5() {
        // The expected digest is 32 lowercase hex characters.
        assertEquals("5f933566e6a228758725650790720349", Md5Utils.encryptMd5("password"))
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5Utils.hash(""))
    }
}
