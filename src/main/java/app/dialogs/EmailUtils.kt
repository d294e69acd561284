/*
 * Checks a string against the platform's built-in email address pattern, under two names.
 */
package app.dialogs

import android.util.Patterns

abstract class EmailUtils {
    companion object {
        fun isValidEmail(email: String): Boolean {
            return Patterns.EMAIL_ADDRESS.matcher(email).matches()
        }

        fun isValid(email: String) = isValidEmail(email)
    }
}
