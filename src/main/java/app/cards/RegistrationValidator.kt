/*
 * Checks registration input locally and turns lists of error numbers into messages on the form.
 * The validate methods build those lists, and validateRegistration joins the username, birthday,
 * email and password checks into one list. The ErrorResId mappers pick a single message for one
 * field from any list, including codes the validators never add, such as USERNAME_IN_USE or
 * EMAIL_IN_USE. showFormErrors puts the first matching message on its TextInputLayout.
 * showErrorText marks every failing field and shows one message. showFormErrors only sets errors
 * and never clears them, so calling clearErrors first removes errors left from an earlier attempt.
 */
package app.cards

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.dialogs.DateFormatter
import app.dialogs.EmailUtils
import app.resids.Drawable2
import app.resids.StringIds2
import com.alvira.datingapp.network.response.ErrorCodes
import com.google.android.material.textfield.TextInputLayout

/**
 * Validation helpers for the registration form.
 *
 * The validate* methods return lists of [ErrorCodes] error numbers; the *ErrorResId methods
 * map such lists to message resources, and the show* methods display them.
 */
abstract class RegistrationValidator {

    /**
     * The class has no instance members, so everything is called through the class name, e.g.
     * RegistrationValidator.validateEmail(text).
     */
    companion object {

        /**
         * Codes are added in a fixed order: username, birthday, email, then password. For example,
         * username "a", birthday null, email "" and password "" with passwordRequired false give
         * [USERNAME_TOO_SHORT, BIRTHDAY_INVALID, EMAIL_INVALID], and the password is skipped.
         */
        fun validateRegistration(email: String,
                                 birthday: String?,
                                 username: String,
                                 password: String,
                                 passwordRequired: Boolean = true): ArrayList<Int> {
            val errors = ArrayList<Int>()
            errors.addAll(validateUsername(username))
            // TextUtils.isEmpty is true for both null and "", so the age is only computed for a
            // non-empty birthday.
            if (TextUtils.isEmpty(birthday)) {
                errors.add(ErrorCodes.BIRTHDAY_INVALID.errorNumber)
            } else if (DateFormatter.age(birthday) < 18) {
                errors.add(ErrorCodes.BIRTHDAY_TOO_YOUNG.errorNumber)
            }
            errors.addAll(validateEmail(email))
            // A non-empty password is always checked. An empty one is only checked, and then
            // reported as PASSWORD_INVALID, when passwordRequired is true.
            if (!TextUtils.isEmpty(password) || passwordRequired) {
                errors.addAll(validatePassword(password))
            }
            return errors
        }

        /**
         * The when stops at its first matching branch, so the list holds at most one code. Valid
         * lengths are 2 to 50 inclusive: "a" gives USERNAME_TOO_SHORT, and 51 characters give
         * USERNAME_TOO_LONG.
         */
        fun validateUsername(username: String): ArrayList<Int> {
            val errors = ArrayList<Int>()
            when {
                TextUtils.isEmpty(username) -> errors.add(ErrorCodes.USERNAME_INVALID.errorNumber)
                username.length < 2 -> errors.add(ErrorCodes.USERNAME_TOO_SHORT.errorNumber)
                username.length > 50 -> errors.add(ErrorCodes.USERNAME_TOO_LONG.errorNumber)
            }
            return errors
        }

        /**
         * This works like validateUsername with inclusive bounds of 6 to 50. For example, "abc12"
         * (5 characters) gives only PASSWORD_TO_SHORT.
         */
        fun validatePassword(password: String): ArrayList<Int> {
            val errors = ArrayList<Int>()
            when {
                TextUtils.isEmpty(password) -> errors.add(ErrorCodes.PASSWORD_INVALID.errorNumber)
                password.length < 6 -> errors.add(ErrorCodes.PASSWORD_TO_SHORT.errorNumber)
                password.length > 50 -> errors.add(ErrorCodes.PASSWORD_TO_LONG.errorNumber)
            }
            return errors
        }

        /**
         * Adds at most one code. The isEmpty test catches "" before EmailUtils is consulted.
         */
        fun validateEmail(email: String): ArrayList<Int> {
            val errors = ArrayList<Int>()
            if (TextUtils.isEmpty(email) || !EmailUtils.isValid(email)) {
                errors.add(ErrorCodes.EMAIL_INVALID.errorNumber)
            }
            return errors
        }

        /**
         * Returns the message resource for the first matching username error code,
         * or 0 if there is none.
         */
        fun usernameErrorResId(codes: List<Int>): Int = when {
            // The branch order sets precedence when several username codes are present. For
            // example, [USERNAME_TOO_SHORT, USERNAME_IN_USE] gives the too-short message.
            codes.contains(ErrorCodes.USERNAME_INVALID.errorNumber) ||
                    codes.contains(ErrorCodes.USERNAME_INVALID_CHAR.errorNumber) -> StringIds2.usernameInvalidError
            codes.contains(ErrorCodes.USERNAME_TOO_SHORT.errorNumber) -> StringIds2.usernameTooShortError
            codes.contains(ErrorCodes.USERNAME_TOO_LONG.errorNumber) -> StringIds2.usernameTooLongError
            codes.contains(ErrorCodes.USERNAME_IN_USE.errorNumber) -> StringIds2.usernameInUseError
            else -> 0
        }

        /** See [usernameErrorResId]. */
        fun emailErrorResId(codes: List<Int>): Int = when {
            codes.contains(ErrorCodes.EMAIL_INVALID.errorNumber) ||
                    codes.contains(ErrorCodes.EMAIL_FORMAT.errorNumber) -> StringIds2.emailInvalidError
            codes.contains(ErrorCodes.EMAIL_IN_USE.errorNumber) -> StringIds2.emailInUseError
            codes.contains(ErrorCodes.EMAIL_CHANGE_TO_OFTEN.errorNumber) -> StringIds2.emailChangeTooOftenError
            else -> 0
        }

        /** See [usernameErrorResId]. */
        fun birthdayErrorResId(codes: List<Int>): Int = when {
            codes.contains(ErrorCodes.BIRTHDAY_INVALID.errorNumber) -> StringIds2.birthdayInvalidError
            codes.contains(ErrorCodes.BIRTHDAY_TOO_YOUNG.errorNumber) -> StringIds2.birthdayTooYoungError
            else -> 0
        }

        /** See [usernameErrorResId]. */
        fun passwordErrorResId(codes: List<Int>): Int = when {
            // A LOGIN_INVALID code is shown with the same message as PASSWORD_INVALID.
            codes.contains(ErrorCodes.LOGIN_INVALID.errorNumber) ||
                    codes.contains(ErrorCodes.PASSWORD_INVALID.errorNumber) -> StringIds2.passwordInvalidError
            codes.contains(ErrorCodes.PASSWORD_TO_SHORT.errorNumber) -> StringIds2.passwordTooShortError
            codes.contains(ErrorCodes.PASSWORD_TO_LONG.errorNumber) -> StringIds2.passwordTooLongError
            else -> 0
        }

        /**
         * Setting error to null removes the message that showFormErrors set on each layout.
         */
        fun clearErrors(usernameLayout: TextInputLayout,
                        emailLayout: TextInputLayout,
                        birthdayLayout: TextInputLayout,
                        passwordLayout: TextInputLayout) {
            usernameLayout.error = null
            emailLayout.error = null
            birthdayLayout.error = null
            passwordLayout.error = null
        }

        /**
         * Sets the first matching error on its [TextInputLayout] and returns `true`,
         * or returns `false` if there is none.
         */
        fun showFormErrors(context: Context,
                           usernameLayout: TextInputLayout,
                           emailLayout: TextInputLayout,
                           birthdayLayout: TextInputLayout,
                           passwordLayout: TextInputLayout,
                           codes: List<Int>): Boolean {
            // Fields are tried in the order username, email, birthday, password. The return inside
            // the inline let leaves showFormErrors itself, so at most one layout gets an error.
            // For example, [EMAIL_INVALID, PASSWORD_TO_SHORT] sets only the email error and
            // returns true.
            usernameErrorResId(codes).takeIf { it > 0 }?.let {
                usernameLayout.error = context.getString(it)
                return true
            }
            emailErrorResId(codes).takeIf { it > 0 }?.let {
                emailLayout.error = context.getString(it)
                return true
            }
            birthdayErrorResId(codes).takeIf { it > 0 }?.let {
                // The birthday message is the only one here whose text has every occurrence of the
                // placeholder string replaced by the placeholder value string.
                val placeholder = context.getString(StringIds2.errorPlaceholder)
                val placeholderValue = context.getString(StringIds2.errorPlaceholderValue)
                birthdayLayout.error = context.getString(it).replace(placeholder, placeholderValue)
                return true
            }
            passwordErrorResId(codes).takeIf { it > 0 }?.let {
                passwordLayout.error = context.getString(it)
                return true
            }
            return false
        }

        /**
         * Marks every field that has an error and shows the message of the last one in [errText].
         * Returns `true` if an error was shown.
         */
        fun showErrorText(context: Context,
                          errText: TextView,
                          username: EditText,
                          email: EditText,
                          birthday: EditText,
                          password: EditText,
                          codes: List<Int>): Boolean {
            // Each later matching field overwrites lastErrorId, so the shown message follows the
            // order birthday, username, password, email. For example, birthday and password errors
            // together mark both fields but show the password message.
            var lastErrorId = 0

            birthdayErrorResId(codes).takeIf { it > 0 }?.let {
                birthday.setCompoundDrawablesWithIntrinsicBounds(0, 0, Drawable2.errorIndicator, 0)
                lastErrorId = it
            }
            usernameErrorResId(codes).takeIf { it > 0 }?.let {
                username.setCompoundDrawablesWithIntrinsicBounds(0, 0, Drawable2.errorIndicator, 0)
                lastErrorId = it
            }
            passwordErrorResId(codes).takeIf { it > 0 }?.let {
                password.setCompoundDrawablesWithIntrinsicBounds(0, 0, Drawable2.errorIndicator, 0)
                lastErrorId = it
            }
            emailErrorResId(codes).takeIf { it > 0 }?.let {
                email.setCompoundDrawablesWithIntrinsicBounds(0, 0, Drawable2.errorIndicator, 0)
                lastErrorId = it
            }

            return if (lastErrorId > 0) {
                val placeholder = context.getString(StringIds2.errorPlaceholder)
                val placeholderValue = context.getString(StringIds2.errorPlaceholderValue)
                // Unlike showFormErrors, the placeholder replacement here applies to whichever
                // message won, not only the birthday one.
                errText.text = context.getString(lastErrorId).replace(placeholder, placeholderValue)
                errText.visibility = View.VISIBLE
                true
            } else {
                // With no matching codes the error text is hidden and the field indicators are
                // left untouched.
                errText.visibility = View.GONE
                false
            }
        }
    }
}
