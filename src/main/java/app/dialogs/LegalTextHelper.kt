/*
 * Builds styled text for legal and promotional labels and a combined location line. The terms text
 * gets clickable spans over its two link labels that open the matching legal document in a web
 * view. The coin text gets a larger, accent-colored run on its own line, and the location line
 * joins city and distance according to view settings.
 */
package app.dialogs

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import androidx.core.content.ContextCompat
import web.LegalDocument
import app.resids.ColorResources
import app.resids.StringIds
import com.alvira.datingapp.storage.model.ViewSettings
import com.alvira.datingapp.views.WebViewActivity
import kotlin.math.max
import kotlin.math.min

abstract class LegalTextHelper {
    companion object {
        fun createLinkedTerms(context: Context): SpannableString {
            val termsLabel = context.getString(StringIds.termsAndPrivacyText)
            val termsLink = context.getString(StringIds.termsOfService)
            val privacyLink = context.getString(StringIds.privacyPolicy)
            val placeholderText = termsLabel
                .replace(":linkTerms", termsLink)
                .replace(":linkPrivacy", privacyLink)
            val spannable = SpannableString(placeholderText)
            // Each label is found at its first occurrence in the substituted text, so the template
            // must contain both placeholders; if a label's wording also appears earlier in the
            // text, that earlier copy gets the span.
            val termStart = placeholderText.indexOf(termsLink)
            spannable.setSpan(TermsSpan(context), termStart, termStart + termsLink.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            val privacyStart = placeholderText.indexOf(privacyLink)
            spannable.setSpan(PrivacySpan(context), privacyStart, privacyStart + privacyLink.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            return spannable
        }

        fun highlightCoins(context: Context, text: String): SpannableString {
            val percentIndex = text.indexOf("%")
            // The run starts two characters before the first '%', or at 0 when there is no '%',
            // and "coins" is searched case-insensitively from there. Example: "Get 50% more coins
            // today" gives percentIndex 6, spanStart 4, coinsIndex 13 and spanEnd 19, so the run
            // is "50% more coins ".
            val spanStart = max(0, percentIndex - 2)
            val coinsIndex = text.indexOf("coins", spanStart, true)
            // covers "coins" plus the character following it, if there is one
            val spanEnd = min(text.length, coinsIndex + 6)
            var spannable = SpannableString(text)
            if (spanStart >= 0 && coinsIndex >= 0) {
                val prefix = text.substring(0, spanStart)
                val highlightText = text.substring(spanStart, spanEnd)
                val suffix = text.substring(spanEnd)
                // The run is put on its own line with a blank line after it; for the example the
                // text becomes "Get \n50% more coins \n\ntoday".
                val newText = "$prefix\n$highlightText\n\n$suffix"
                spannable = SpannableString(newText)
                // The run sits one character later, after the inserted line break.
                spannable.setSpan(RelativeSizeSpan(1.4f), spanStart + 1, spanEnd + 1, 0)
                val accentColor = ContextCompat.getColor(context, ColorResources.accent)
                spannable.setSpan(ForegroundColorSpan(accentColor), spanStart + 1, spanEnd + 1, 0)
            }
            return spannable
        }

        /**
         * Each part is used only when its setting is on and its value is non-empty, and the comma
         * appears only when both are present: "Lyon" and "5 km" give "Lyon, 5 km", with the city
         * hidden just "5 km", and with neither an empty string.
         */
        fun formatCityDistance(settings: ViewSettings, city: String?, distance: String?): String {
            var result = if (settings.showCity() && !TextUtils.isEmpty(city)) city ?: "" else ""
            if (settings.showDistance() && !TextUtils.isEmpty(distance)) {
                result = result + if (!TextUtils.isEmpty(result)) ", " else ""
                result = result + distance
            }
            return result
        }

        fun formatDistance(settings: ViewSettings, city: String?, distance: String?) = formatCityDistance(settings, city, distance)
        fun format(settings: ViewSettings, city: String?, distance: String?) = formatCityDistance(settings, city, distance)
        fun formatLocation(settings: ViewSettings, city: String?, distance: String?) = formatCityDistance(settings, city, distance)
        fun footerText(context: Context) = createLinkedTerms(context)
    }

    /**
     * Opens the terms document when tapped and draws with the link styling from the superclass
     * plus an underline; PrivacySpan does the same for the privacy policy.
     */
    private class TermsSpan(private val context: Context) : ClickableSpan() {
        override fun onClick(widget: View) {
            WebViewActivity.start(context, LegalDocument.TERMS_OF_SERVICE)
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = true
        }
    }

    private class PrivacySpan(private val context: Context) : ClickableSpan() {
        override fun onClick(widget: View) {
            WebViewActivity.start(context, LegalDocument.PRIVACY_POLICY)
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = true
        }
    }
}
