/*
 * Exposes the animation resource IDs of the app's generated R class as static int fields of
 * app.resids. Each field is copied once from the same-named R.anim entry when the class
 * initializes. Because the fields are not final, Java reads them at run time instead of inlining
 * them, so they cannot serve as switch case labels.
 */
package app.resids;

/** Animation IDs of the generated R, held like ViewIds in public static fields that are not final. */
public abstract class AnimResources {
    public static int blink = com.alvira.datingapp.R.anim.blink;
    public static int blinkEnd = com.alvira.datingapp.R.anim.blink_end;
    public static int enter = com.alvira.datingapp.R.anim.enter;
    public static int exit = com.alvira.datingapp.R.anim.exit;
    public static int fadeIn = com.alvira.datingapp.R.anim.fade_in;
    public static int fadeOut = com.alvira.datingapp.R.anim.fade_out;
    public static int mainFabIn = com.alvira.datingapp.R.anim.main_fab_in;
    public static int mainFabOut = com.alvira.datingapp.R.anim.main_fab_out;
    public static int notificationIn = com.alvira.datingapp.R.anim.notification_in;
    public static int notificationOut = com.alvira.datingapp.R.anim.notification_out;
    public static int secondaryIn = com.alvira.datingapp.R.anim.secondary_in;
    public static int secondaryOut = com.alvira.datingapp.R.anim.secondary_out;
}
