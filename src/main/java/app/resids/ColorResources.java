/*
 * Exposes the colour resource IDs of the generated R class as static int fields, each copied once
 * from the R.color entry of the same name when the class initializes. The values are IDs, not
 * colours: a caller resolves one with Context.getColor, as CountBadgeDrawable does, to get the
 * actual ARGB value. Since the fields are not final, Java reads them at run time rather than
 * inlining them, and they cannot be used as switch case labels or annotation values.
 */
package app.resids;

/** Colour IDs of the generated R, held like ViewIds in public static fields that are not final. */
public abstract class ColorResources {
    public static int COLOR_ACCENT_PINK = com.alvira.datingapp.R.color.COLOR_ACCENT_PINK;
    public static int COLOR_SURFACE_DARK = com.alvira.datingapp.R.color.COLOR_SURFACE_DARK;
    public static int COLOR_TEXT_PRIMARY = com.alvira.datingapp.R.color.COLOR_TEXT_PRIMARY;
    public static int DEFAULT_COLOR = com.alvira.datingapp.R.color.DEFAULT_COLOR;
    public static int DEFAULT_PROGRESS_COLOR = com.alvira.datingapp.R.color.DEFAULT_PROGRESS_COLOR;
    public static int accent = com.alvira.datingapp.R.color.accent;
    public static int background = com.alvira.datingapp.R.color.background;
    /**
     * CountBadgeDrawable resolves this ID with Context.getColor for the fill of its badge circle,
     * so changing this colour resource recolours every count badge.
     */
    public static int badge = com.alvira.datingapp.R.color.badge;
    public static int badgeBackground = com.alvira.datingapp.R.color.badgeBackground;
    public static int buttonDark = com.alvira.datingapp.R.color.buttonDark;
    public static int buttonLight = com.alvira.datingapp.R.color.buttonLight;
    public static int confettiPrimary = com.alvira.datingapp.R.color.confettiPrimary;
    public static int confettiSecondary = com.alvira.datingapp.R.color.confettiSecondary;
    public static int cropBackground = com.alvira.datingapp.R.color.cropBackground;
    public static int cropForeground = com.alvira.datingapp.R.color.cropForeground;
    public static int cropMenuIcon = com.alvira.datingapp.R.color.cropMenuIcon;
    public static int fabSelected = com.alvira.datingapp.R.color.fabSelected;
    public static int fabUnselected = com.alvira.datingapp.R.color.fabUnselected;
    public static int form_hint = com.alvira.datingapp.R.color.form_hint;
    public static int form_text = com.alvira.datingapp.R.color.form_text;
    public static int form_text_selected = com.alvira.datingapp.R.color.form_text_selected;
    public static int headerText = com.alvira.datingapp.R.color.headerText;
    public static int highlighted = com.alvira.datingapp.R.color.highlighted;
    public static int selected = com.alvira.datingapp.R.color.selected;
    public static int splashBackground = com.alvira.datingapp.R.color.splashBackground;
    public static int splashTitle = com.alvira.datingapp.R.color.splashTitle;
    public static int target_default = com.alvira.datingapp.R.color.target_default;
    public static int textAccent = com.alvira.datingapp.R.color.textAccent;
    public static int textMuted = com.alvira.datingapp.R.color.textMuted;
    public static int textOnDark = com.alvira.datingapp.R.color.textOnDark;
    public static int textOnLight = com.alvira.datingapp.R.color.textOnLight;
    /**
     * CountBadgeDrawable resolves this ID for the count text drawn on its badge; that text paint
     * takes no colour filter, so this colour shows exactly as defined.
     */
    public static int textPrimary = com.alvira.datingapp.R.color.textPrimary;
    public static int textSecondary = com.alvira.datingapp.R.color.textSecondary;
    public static int textSelected = com.alvira.datingapp.R.color.textSelected;
    public static int textUnselected = com.alvira.datingapp.R.color.textUnselected;
    public static int ticker_default = com.alvira.datingapp.R.color.ticker_default;
}
