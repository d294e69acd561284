/*
 * Opens WebViewActivity in Robolectric, either from the intents that LoginActivity's links start
 * or from an intent with a LegalDocument name in its link extra. It then checks the URL the web
 * view last loaded and the page title. The tracking test clicks the privacy page's action button
 * three times and checks the button label, the App flag and the Adjust state after the changes.
 */
package com.alvira.datingapp.views

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.core.App
import com.adjust.sdk.Adjust
import com.alvira.datingapp.R
import com.alvira.datingapp.widgets.ObservableWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import web.LegalDocument

/** Legal pages and the tracking toggle of the privacy page. */
@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * setup() brings the activity to resumed, so its page has been requested before any check.
     */
    private fun open(intent: Intent) = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()

    /**
     * The link extra holds the enum constant's name, not a URL.
     */
    private fun open(doc: LegalDocument) = open(Intent(context, WebViewActivity::class.java).putExtra("link", doc.name))

    /**
     * lastLoadedUrl is Robolectric's record of the last URL passed to the web view; no page is
     * fetched.
     */
    private fun page(a: WebViewActivity) = shadowOf(a.findViewById<ObservableWebView>(R.id.webViewContent)).lastLoadedUrl

    @Test
    fun loginScreenLinksOpenTheirLegalPages() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // One LoginActivity serves all three links. Each click's intent is taken from the shadow's
        // queue right after that click, so each check sees its own page.
        for ((link, url, title) in listOf(
            Triple(R.id.loginForgotPassword, "https://alviradating.com/password", "Forgot password"),
            Triple(R.id.termsLink, "https://alviradating.com/terms", "Terms of Service"),
            Triple(R.id.privacyLink, "https://alviradating.com/privacy", "Privacy Policy"))) {
            login.findViewById<View>(link).performClick()
            val a = open(shadowOf(login).nextStartedActivity)
            assertEquals(url, page(a))
            assertEquals(title, a.findViewById<TextView>(R.id.webViewTitle).text.toString())
        }
    }

    @Test
    fun trackingToggledTwiceOnThePrivacyPageIsOnAgainAndSaysSo() {
        val button = open(LegalDocument.PRIVACY_POLICY).findViewById<Button>(R.id.webViewActionButton)
        assertEquals("Tracking is off", button.text.toString())
        // On, which starts Adjust; then twice: off and on again
        button.performClick()
        assertEquals("Tracking is on", button.text.toString())
        button.performClick()
        assertEquals("Tracking is off", button.text.toString())
        // Switching off is expected to clear the App flag and mark Adjust as forgotten.
        assertFalse(App.from(context).isTrackingEnabled)
        assertTrue(Adjust.forgotten)
        button.performClick()
        assertEquals("Tracking is on", button.text.toString())
        assertTrue(App.from(context).isTrackingEnabled)
        // Adjust started again
        assertNotNull(Adjust.config)
        assertFalse(Adjust.forgotten)
    }
}
