/*
 * Applies the user's view settings to activities and builds themed UI pieces. selectThemeStyle
 * maps dark mode, style kind, round level and elevation to one theme resource. applyActivityTheme
 * sets that theme and, for some activities, a transparent status bar and a drawable window
 * background. The remaining helpers render a view into a bitmap and color two counts inside a
 * template string.
 */
package app.dialogs

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.content.ContextCompat
import app.core.App
import app.resids.ColorResources
import app.resids.Drawable2
import app.resids.StringIds
import app.resids.StyleResources
import com.alvira.datingapp.storage.model.ViewSettings
import com.alvira.datingapp.views.SplashActivity

abstract class ThemeUtils {
    companion object {
        /**
         * Measures the view, allocates an ARGB_8888 bitmap of the measured size, lays the view out
         * at the origin with that size and draws it onto a canvas backed by the bitmap. Layout
         * must come before draw so the view has bounds, and a measured width or height of zero
         * makes createBitmap throw.
         */
        fun captureBitmap(view: View): Bitmap {
            view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            view.draw(canvas)
            return bitmap
        }

        fun buildCountSpannable(context: Context, firstCount: Int, secondCount: Int): SpannableStringBuilder {
            // Plain text takes the on-dark or on-light text color depending on the dark style
            // setting.
            val baseColorRes = if (App.getInstance(context).getViewSettings().isDarkStyle()) ColorResources.textOnDark else ColorResources.textOnLight
            val baseColor = ContextCompat.getColor(context, baseColorRes)
            // Each count gets its own color and bold span objects, because setting the same span
            // object again on a Spannable moves it instead of adding a second copy.
            val firstSpan = ForegroundColorSpan(ContextCompat.getColor(context, ColorResources.accent))
            val secondSpan = ForegroundColorSpan(ContextCompat.getColor(context, ColorResources.accent))
            val defaultSpan = ForegroundColorSpan(baseColor)
            val firstBold = StyleSpan(Typeface.BOLD)
            val secondBold = StyleSpan(Typeface.BOLD)
            val firstPlaceholder = context.getResources().getString(StringIds.firstCountPlaceholder)
            val secondPlaceholder = context.getResources().getString(StringIds.secondCountPlaceholder)
            // Each placeholder must occur exactly once in the template: replace substitutes every
            // occurrence, but only the first is styled, and a missing one gives an index of -1,
            // which setSpan rejects with an exception.
            val template = context.getResources().getString(StringIds.countsTemplate)
            // This offset stays valid only if the first placeholder precedes the second placeholder
            // in the template. The later replacement would otherwise shift it.
            val firstStart = template.indexOf(firstPlaceholder)
            val firstText = firstCount.toString()
            val withFirst = template.replace(firstPlaceholder, firstText)
            // The second offset is found after the first substitution, so it already accounts for
            // any change in length.
            val secondStart = withFirst.indexOf(secondPlaceholder)
            val secondText = secondCount.toString()
            // Example: template "#1 of #2" with placeholders "#1" and "#2" and counts 12 and 3
            // gives firstStart 0, then "12 of #2", secondStart 6 and "12 of 3", styled over [0,2)
            // and [6,7).
            val resolved = withFirst.replace(secondPlaceholder, secondText)
            val spannable = SpannableStringBuilder(resolved)
            // The base color covers the whole string; the accent and bold spans are added after
            // it, over just the two numbers.
            spannable.setSpan(defaultSpan, 0, resolved.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(firstSpan, firstStart, firstStart + firstText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(firstBold, firstStart, firstStart + firstText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(secondSpan, secondStart, secondStart + secondText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(secondBold, secondStart, secondStart + secondText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            return spannable
        }

        fun selectThemeStyle(settings: ViewSettings): Int {
            // Tests run in order and the first match wins: dark clear, dark colored, dark
            // gradient, then the same three kinds without dark, and within each kind the elevated
            // variant for rounds 0 to 3 before the plain one. So elevation only picks between twin
            // styles, clear wins when several style flags are true, and a round outside 0 to 3 or
            // none of the three kinds yields defaultTheme. Example: dark, colored, round 2, no
            // elevation gives darkColoredRound2.
            return if (settings.isDarkStyle() && settings.isStyleClear() && settings.round == 0 && settings.useElevation()) StyleResources.darkClearRound0Elevated else if (settings.isDarkStyle() && settings.isStyleClear() && settings.round == 1 && settings.useElevation()) StyleResources.darkClearRound1Elevated else if (settings.isDarkStyle() && settings.isStyleClear() && settings.round == 2 && settings.useElevation()) StyleResources.darkClearRound2Elevated else if (settings.isDarkStyle() && settings.isStyleClear() && settings.round == 3 && settings.useElevation()) StyleResources.darkClearRound3Elevated else if (settings.isDarkStyle() && settings.isStyleClear() && settings.round == 0) StyleResources.darkClearRound0 else if (settings.isDarkStyle() && settings.isStyleClear() && settings.round == 1) StyleResources.darkClearRound1 else if (settings.isDarkStyle() && settings.isStyleClear() && settings.round == 2) StyleResources.darkClearRound2 else if (settings.isDarkStyle() && settings.isStyleClear() && settings.round == 3) StyleResources.darkClearRound3 else if (settings.isDarkStyle() && settings.isStyleColored() && settings.round == 0 && settings.useElevation()) StyleResources.darkColoredRound0Elevated else if (settings.isDarkStyle() && settings.isStyleColored() && settings.round == 1 && settings.useElevation()) StyleResources.darkColoredRound1Elevated else if (settings.isDarkStyle() && settings.isStyleColored() && settings.round == 2 && settings.useElevation()) StyleResources.darkColoredRound2Elevated else if (settings.isDarkStyle() && settings.isStyleColored() && settings.round == 3 && settings.useElevation()) StyleResources.darkColoredRound3Elevated else if (settings.isDarkStyle() && settings.isStyleColored() && settings.round == 0) StyleResources.darkColoredRound0 else if (settings.isDarkStyle() && settings.isStyleColored() && settings.round == 1) StyleResources.darkColoredRound1 else if (settings.isDarkStyle() && settings.isStyleColored() && settings.round == 2) StyleResources.darkColoredRound2 else if (settings.isDarkStyle() && settings.isStyleColored() && settings.round == 3) StyleResources.darkColoredRound3 else if (settings.isDarkStyle() && settings.isStyleGradient() && settings.round == 0 && settings.useElevation()) StyleResources.darkGradientRound0Elevated else if (settings.isDarkStyle() && settings.isStyleGradient() && settings.round == 1 && settings.useElevation()) StyleResources.darkGradientRound1Elevated else if (settings.isDarkStyle() && settings.isStyleGradient() && settings.round == 2 && settings.useElevation()) StyleResources.darkGradientRound2Elevated else if (settings.isDarkStyle() && settings.isStyleGradient() && settings.round == 3 && settings.useElevation()) StyleResources.darkGradientRound3Elevated else if (settings.isDarkStyle() && settings.isStyleGradient() && settings.round == 0) StyleResources.darkGradientRound0 else if (settings.isDarkStyle() && settings.isStyleGradient() && settings.round == 1) StyleResources.darkGradientRound1 else if (settings.isDarkStyle() && settings.isStyleGradient() && settings.round == 2) StyleResources.darkGradientRound2 else if (settings.isDarkStyle() && settings.isStyleGradient() && settings.round == 3) StyleResources.darkGradientRound3 else if (settings.isStyleClear() && settings.round == 0 && settings.useElevation()) StyleResources.clearRound0Elevated else if (settings.isStyleClear() && settings.round == 1 && settings.useElevation()) StyleResources.clearRound1Elevated else if (settings.isStyleClear() && settings.round == 2 && settings.useElevation()) StyleResources.clearRound2Elevated else if (settings.isStyleClear() && settings.round == 3 && settings.useElevation()) StyleResources.clearRound3Elevated else if (settings.isStyleClear() && settings.round == 0) StyleResources.clearRound0 else if (settings.isStyleClear() && settings.round == 1) StyleResources.clearRound1 else if (settings.isStyleClear() && settings.round == 2) StyleResources.clearRound2 else if (settings.isStyleClear() && settings.round == 3) StyleResources.clearRound3 else if (settings.isStyleColored() && settings.round == 0 && settings.useElevation()) StyleResources.coloredRound0Elevated else if (settings.isStyleColored() && settings.round == 1 && settings.useElevation()) StyleResources.coloredRound1Elevated else if (settings.isStyleColored() && settings.round == 2 && settings.useElevation()) StyleResources.coloredRound2Elevated else if (settings.isStyleColored() && settings.round == 3 && settings.useElevation()) StyleResources.coloredRound3Elevated else if (settings.isStyleColored() && settings.round == 0) StyleResources.coloredRound0 else if (settings.isStyleColored() && settings.round == 1) StyleResources.coloredRound1 else if (settings.isStyleColored() && settings.round == 2) StyleResources.coloredRound2 else if (settings.isStyleColored() && settings.round == 3) StyleResources.coloredRound3 else if (settings.isStyleGradient() && settings.round == 0 && settings.useElevation()) StyleResources.gradientRound0Elevated else if (settings.isStyleGradient() && settings.round == 1 && settings.useElevation()) StyleResources.gradientRound1Elevated else if (settings.isStyleGradient() && settings.round == 2 && settings.useElevation()) StyleResources.gradientRound2Elevated else if (settings.isStyleGradient() && settings.round == 3 && settings.useElevation()) StyleResources.gradientRound3Elevated else if (settings.isStyleGradient() && settings.round == 0) StyleResources.gradientRound0 else if (settings.isStyleGradient() && settings.round == 1) StyleResources.gradientRound1 else if (settings.isStyleGradient() && settings.round == 2) StyleResources.gradientRound2 else if (settings.isStyleGradient() && settings.round == 3) StyleResources.gradientRound3 else StyleResources.defaultTheme
        }

        fun applyTheme(activity: Activity) = applyActivityTheme(activity)

        fun applyActivityTheme(activity: Activity) {
            // setTheme only affects views inflated after it, so this has to run before the
            // activity sets its content.
            val settings = App.getInstance(activity).getViewSettings()
            activity.setTheme(selectThemeStyle(settings))
            // && binds tighter than ||, so the window is changed for every activity when the style
            // is not colored, and for the splash activity alone when the style is colored but the
            // old splash is off. A colored style with the old splash leaves the window as the
            // theme made it.
            if (!settings.isStyleColored() || !settings.isOldSplash() && activity is SplashActivity) {
                val window = activity.window
                // The splash activity gets its own background drawable; the !! makes a missing
                // drawable fail here with an exception.
                val backgroundRes = if (activity is SplashActivity) Drawable2.splashBackground else Drawable2.windowBackground
                val backgroundDrawable = ContextCompat.getDrawable(activity, backgroundRes)!!
                // The flag makes the window draw the system bar backgrounds, which
                // setStatusBarColor needs in order to take effect.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.setStatusBarColor(ContextCompat.getColor(activity, android.R.color.transparent))
                window.setBackgroundDrawable(backgroundDrawable)
            }
        }
    }
}
