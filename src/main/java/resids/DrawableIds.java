package resids;

/** Drawable IDs of the generated R, held like ViewIds in public static fields that are not final. */
public abstract class DrawableIds {
    public static int splashLogo = com.alvira.datingapp.R.drawable.splash_logo;
    public static int splashLogoClear = com.alvira.datingapp.R.drawable.splash_logo_clear;
}
