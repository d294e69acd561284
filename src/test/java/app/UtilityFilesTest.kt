/*
 * Exercises small helpers, one test each: URL masking, date-of-birth formatting, a tagged logger,
 * suppressed-exception strategies, the custom-event bundle, rendition rules, a media-ID tracker, a
 * once-produced state value, and file and reader extensions. Log output is read back per tag
 * through ShadowLog. The date test changes the default time zone and restores it. The event test
 * writes the static settings map.
 */
package app

import android.util.Log
import app.analytics.events.AppEvent
import app.analytics.events.AppEventBundler
import app.compose.StateValue
import app.giphy.RenditionAction
import app.giphy.RenditionPresets
import app.io.deleteRecursively
import app.io.readText
import app.log.TaggedLogger
import app.media.MediaIdTracker
import app.suppression.ThrowableSupport
import com.cyvazo.android.analytic.interceptor.model.UrlMask
import com.giphy.sdk.core.models.GPHDateOfBirthFormatter
import com.giphy.sdk.core.models.enums.RenditionType
import eventlog.LoggedEvent
import java.io.File
import java.io.StringReader
import java.nio.file.Files
import java.time.LocalDate
import java.util.Date
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import settings.AppSettingsManager
import throwable.strategy.SuppressAwareStrategy

@RunWith(RobolectricTestRunner::class)
class UtilityFilesTest {

    @Test
    fun urlMaskReplacesWhatItsPatternMatches() {
        val mask = UrlMask("token=[^&]+")
        // The pattern covers "token=x1" and stops before the "&". Only that pair becomes the
        // mask's replacement "<sensitive>", and "&b=1" stays.
        assertEquals("https://h/a?<sensitive>&b=1", "https://h/a?token=x1&b=1".replace(mask.regex, mask.replacement))
    }

    @Test
    fun dateOfBirthIsFormattedInUtcAndValidatedByShape() {
        val zone = TimeZone.getDefault()
        // Date(0) is midnight UTC, which is still 31 December in Los Angeles. The expected
        // "1970-01-01" therefore holds only if formatting uses UTC. The finally block restores the
        // zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"))
        try {
            assertEquals("1970-01-01", GPHDateOfBirthFormatter.dobISOString(Date(0)))
        } finally {
            TimeZone.setDefault(zone)
        }
        assertEquals("1990-03-07", GPHDateOfBirthFormatter.dobISOString(LocalDate.of(1990, 3, 7)))
        assertTrue(GPHDateOfBirthFormatter.isValidISODate("1990-03-07"))
        // A month and day without leading zeros fail the shape check. The test expects exactly one
        // log under the SDK's tag in the whole test, at warning level.
        assertFalse(GPHDateOfBirthFormatter.isValidISODate("1990-3-7"))
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("⚠ [GiphySDK]").single().type)
    }

    @Test
    fun taggedLoggerPrefixesSubTagsAndGatesDebug() {
        val logger = TaggedLogger("Chat", "a", "b")
        // Debug output is gated off for this logger, so "hidden" never reaches the log. Error
        // lines carry the sub-tags as a "[a,b] " prefix and are formatted with their arguments.
        logger.debug("hidden")
        logger.error("sent %d", 3)
        // With no sub-tags and no arguments, "100%" comes out unchanged, with no prefix and no
        // format error from the lone percent sign.
        TaggedLogger("Chat").error("100%")
        assertEquals(listOf("[a,b] sent 3", "100%"), ShadowLog.getLogsForTag("Chat").map { it.msg })
    }

    @Test
    fun bothStrategiesAddTheSuppressedException() {
        // Each strategy must attach the second exception to the first one's suppressed list, and
        // only that exception.
        for (support in listOf(object : ThrowableSupport() {}, object : SuppressAwareStrategy() {})) {
            val cause = IllegalStateException()
            val suppressed = RuntimeException()
            support.addSuppressed(cause, suppressed)
            assertEquals(listOf(suppressed), cause.suppressed.toList())
        }
    }

    @Test
    fun customEventsKeepImplicitOnesOnlyWhenSettingsAllow() {
        val explicit = LoggedEvent(JSONObject().put("_eventName", "purchase"), false)
        val implicit = LoggedEvent(JSONObject().put("_eventName", "session"), true)
        val type = AppEvent.EventType.CUSTOM_APP_EVENTS

        // With default settings only the explicit event is kept, so custom_events holds one entry.
        // A list of implicit events alone yields null rather than an empty bundle.
        val params = AppEventBundler.buildParameters(type, "app1", listOf(explicit, implicit))!!
        assertEquals("CUSTOM_APP_EVENTS", params.getString("event"))
        assertEquals("app1", params.getString("app_id"))
        assertEquals(1, JSONArray(params.getString("custom_events")).length())
        assertNull(AppEventBundler.buildParameters(type, "app1", listOf(implicit)))

        // Settings fetched for app2 allow implicit events, so the same two events are both kept
        // for that app.
        AppSettingsManager.fetched["app2"] = AppSettingsManager.Settings(true)
        assertEquals(2, JSONArray(AppEventBundler.buildParameters(type, "app2", listOf(explicit, implicit))!!.getString("custom_events")).length())
    }

    @Test
    fun renditionRulesTryFixedWidthFirst() {
        val rules = RenditionPresets.rulesFor(RenditionType.downsized)
        // A downsized request tries fixed width first and moves on with NEXT, then takes downsized
        // and stops with TERMINATE.
        assertEquals(listOf(RenditionType.fixedWidth, RenditionType.downsized), rules.map { it.getType() })
        assertEquals(listOf(RenditionAction.NEXT, RenditionAction.TERMINATE), rules.map { it.getAction() })
    }

    @Test
    fun mediaIdCountsAsNewOncePerResponse() {
        val tracker = MediaIdTracker()
        assertTrue(tracker.addMediaId("m1", "r1"))
        // The same media ID under the same response is not new. Under another response it counts
        // as new again.
        assertFalse(tracker.addMediaId("m1", "r1"))
        assertTrue(tracker.addMediaId("m1", "r2"))
    }

    @Test
    fun stateValueProducesItsValueOnce() {
        var produced = 0
        // produced counts calls to the producer. Reading value twice and getting 1 both times
        // shows the producer ran once.
        val state = StateValue { ++produced }
        assertEquals(1, state.value)
        assertEquals(1, state.value)
    }

    @Test
    fun fileAndReaderHelpers() {
        val dir = Files.createTempDirectory("util").toFile()
        File(dir, "a/b").mkdirs()
        File(dir, "a/b/c.txt").writeText("x")
        // The imported app.io extension must remove nested directories and their files, then
        // report true.
        assertTrue(dir.deleteRecursively())
        assertFalse(dir.exists())
        assertEquals("line", StringReader("line").readText())
    }
}
