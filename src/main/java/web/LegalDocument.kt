package web

import android.content.Context
import app.resids.StringIds
import app.resids.StringIds2
import java.util.Locale

/**
 * The documents on the app's own site, "<app name>.com", each under its path.
 */
enum class LegalDocument(private val path: String, val titleResId: Int) {
    TERMS_OF_SERVICE("terms", StringIds.termsOfService),
    PRIVACY_POLICY("privacy", StringIds.privacyPolicy),
    FORGET_PASSWORD("password", StringIds2.forgetPassword),
    GUIDELINES("guidelines", StringIds2.guidelines),
    FAQ("faq", StringIds2.faq),
    ABOUT("about", StringIds2.about),
    DELETE_USER("delete", StringIds2.deleteUser);

    /**
     * E.g. "https://alvira.com/privacy" for an app named "Alvira" ("alviradating.com" for "Alvira Dating").
     */
    fun getUrl(context: Context): String =
        "https://" + context.getString(StringIds2.appName).lowercase(Locale.getDefault()).replace(" ", "") + ".com/" + path
}
