/*
 * Shows a user's profile: the about-me text and an about-me section, plus tappable email,
 * username, password and birthday rows when both the bound editable flag and allowEditing are
 * true. Tapping a row opens an input dialog or date picker. The entered value is checked with
 * RegistrationValidator, written into the User object in place, and saved through the inherited
 * saveUser. Field errors reopen the dialog with a message, and other failures show an alert. Rows
 * are looked up from the current view on every access, so binding and click handling need a live
 * view.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import app.cards.AboutMeSection
import app.cards.ProfileUpdateListener
import app.cards.RegistrationValidator
import app.dialogs.DateFormatType
import app.dialogs.DateFormatter
import app.dialogs.DialogUtils
import app.dialogs.DialogUtils.DialogFactory.DatePickListener
import app.repo.ResultCallback
import app.resids.R
import com.alvira.datingapp.storage.model.Profile
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.AboutMeType

class ProfileFragment : BaseUserFragment() {
    private var aboutMeSection: AboutMeSection? = null
    /**
     * Checked only inside bindUser together with the bound editable flag, so a change takes effect
     * on the next bind.
     */
    var allowEditing = true
    /**
     * These getters call requireView, which throws IllegalStateException when the fragment has no
     * view.
     */
    private val aboutMeText get() = requireView().findViewById<TextView>(R.id.about_me_text)
    private val progressRow get() = requireView().findViewById<View>(R.id.progress_row)
    private val birthdayRow get() = requireView().findViewById<View>(R.id.birthday_row)
    private val emailRow get() = requireView().findViewById<View>(R.id.email_row)
    private val passwordRow get() = requireView().findViewById<View>(R.id.password_row)
    private val usernameRow get() = requireView().findViewById<View>(R.id.username_row)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun bindUser(editable: Boolean, user: User) {
        // Nothing is bound while the fragment is detached from an activity.
        val context = activity ?: return
        aboutMeText.text = if (user.profile.aboutMe.isNullOrEmpty()) getString(R.string.about_me_empty) else user.profile.aboutMe
        // An empty about-me is hidden only in read-only mode; when editable it stays visible with
        // the placeholder so it can be tapped.
        aboutMeText.visibility = if (user.profile.aboutMe.isNullOrEmpty() && !editable) View.GONE else View.VISIBLE

        if (editable && allowEditing) {
            bindProfileRow(emailRow, R.string.email, R.drawable.ic_email, user.email)
            bindProfileRow(usernameRow, R.string.username, R.drawable.ic_username, user.username)
            // The row shows a fixed mask, and onRowClicked opens the dialog empty for the password
            // row instead of prefilling this mask.
            bindProfileRow(passwordRow, R.string.password, R.drawable.ic_password, "******")
            aboutMeText.setOnClickListener { onAboutMeClicked(user, editable, it) }
            birthdayRow.visibility = View.VISIBLE
            birthdayRow.findViewById<TextView>(R.id.row_label).setText(R.string.birthday)
            // A null or empty birthday shows blank; otherwise the backend date is reformatted to
            // the short frontend form.
            birthdayRow.findViewById<TextView>(R.id.row_value).text = if (user.birthday.isNullOrEmpty()) "" else DateFormatter.convertDate(context, user.birthday!!, DateFormatType.BACKEND_DATE, DateFormatType.FRONTEND_DATE_SHORT)
            birthdayRow.findViewById<ImageView>(R.id.row_icon).setImageResource(R.drawable.ic_birthday)
            birthdayRow.setOnClickListener { onBirthdayClicked(user, it) }
        } else {
            emailRow.visibility = View.GONE
            passwordRow.visibility = View.GONE
            usernameRow.visibility = View.GONE
            birthdayRow.visibility = View.GONE
        }

        // The section is made on every bind, so its views, editable flag and listener follow the
        // current view, flags and user.
        aboutMeSection = AboutMeSection(context, progressRow, editable && allowEditing, object : ProfileUpdateListener {
            override fun onProfileUpdated(profile: Profile) {
                user.profile = profile
                saveUser(user)
            }
        })
        aboutMeSection?.bind(user, editable)
    }

    private fun bindProfileRow(view: View, labelRes: Int, iconRes: Int, value: String) {
        view.visibility = View.VISIBLE
        // Decided by comparing with the password row found in the current view.
        val isPassword = view == passwordRow
        view.findViewById<TextView>(R.id.row_label).setText(labelRes)
        view.findViewById<TextView>(R.id.row_value).text = value
        view.findViewById<ImageView>(R.id.row_icon).setImageResource(iconRes)
        // The value shown here is captured in the listener and used as the dialog's prefill.
        view.setOnClickListener { onRowClicked(isPassword, value, view, it) }
    }

    private fun onRowClicked(isPassword: Boolean, value: String, rowView: View, view: View?) {
        // An error resource of 0 means the dialog opens with no error message.
        showEditDialog(if (isPassword) "" else value, 0, isPassword, object : InputDialogListener {
            override fun onInputSubmitted(firstInput: String, secondInput: String) {
                // Works on the fragment's current user, not necessarily the user this row was
                // bound with.
                val user = user ?: return
                // A positive resource id is a validation error and 0 means the input passed; only
                // secondInput is checked.
                val errorResId = when {
                    rowView == emailRow -> RegistrationValidator.emailErrorResId(RegistrationValidator.validateEmail(secondInput))
                    rowView == usernameRow -> RegistrationValidator.usernameErrorResId(RegistrationValidator.validateUsername(secondInput))
                    isPassword -> RegistrationValidator.passwordErrorResId(RegistrationValidator.validatePassword(secondInput))
                    else -> 0
                }
                if (errorResId > 0) {
                    // Reopens with the rejected text and the same listener, so a resubmission goes
                    // through these checks again.
                    showEditDialog(secondInput, errorResId, rowView == passwordRow, this)
                    return
                }

                when {
                    rowView == emailRow -> user.email = secondInput
                    rowView == usernameRow -> user.username = secondInput
                    isPassword -> {
                        // firstInput is stored as the current password and secondInput as the new
                        // one.
                        user.password = firstInput
                        user.newPassword = secondInput
                    }
                    else -> return
                }

                // Captured so the save-error path can reopen the dialog with this same listener.
                val listener = this
                saveUser(user, object : ResultCallback<User>() {
                    override fun onErrors(codes: List<Int>) {
                        // The rows are found in the current view; once it is gone nothing is shown.
                        this@ProfileFragment.view ?: return
                        // Maps server error codes to a field message; codes with no field message
                        // fall through to a generic alert.
                        val resId = when {
                            rowView == emailRow -> RegistrationValidator.emailErrorResId(codes)
                            rowView == usernameRow -> RegistrationValidator.usernameErrorResId(codes)
                            isPassword -> RegistrationValidator.passwordErrorResId(codes)
                            else -> 0
                        }
                        if (resId > 0) {
                            showEditDialog(secondInput, resId, isPassword, listener)
                        } else {
                            context?.let { DialogUtils.showAlertDialog(it) }
                        }
                    }

                    // Any exception, including a null one, only shows the generic alert, and only
                    // while a context exists.
                    override fun onException(exception: Exception?) {
                        context?.let { DialogUtils.showAlertDialog(it) }
                    }
                })
            }

            // These dialogs only collect text, so type selections are ignored.
            override fun onTypeSelected(type: AboutMeType, selectedKeys: ArrayList<String>) = Unit
        })
    }

    private fun onAboutMeClicked(user: User, editable: Boolean, view: View?) {
        showEditDialog(user.profile.aboutMe ?: "", 0, false, object : InputDialogListener {
            override fun onInputSubmitted(firstInput: String, secondInput: String) {
                // The about-me is stored without validation, and the text view is refreshed with
                // the same rules bindUser uses.
                user.profile.aboutMe = secondInput
                aboutMeText.text = if (user.profile.aboutMe.isNullOrEmpty()) getString(R.string.about_me_empty) else user.profile.aboutMe
                aboutMeText.visibility = if (user.profile.aboutMe.isNullOrEmpty() && !editable) View.GONE else View.VISIBLE
                saveUser(user)
            }

            override fun onTypeSelected(type: AboutMeType, selectedKeys: ArrayList<String>) = Unit
        })
    }

    private fun onBirthdayClicked(user: User, view: View?) {
        val context = context ?: return
        // The picker starts from the displayed short frontend date, which is empty when no
        // birthday is set.
        DialogUtils.showDatePicker(context, birthdayRow.findViewById<TextView>(R.id.row_value).text.toString(), object : DatePickListener {
            override fun onDateChosen(frontendDate: String) {
                birthdayRow.findViewById<TextView>(R.id.row_value).text = frontendDate
                // The chosen date is shown as picked but stored in backend format before saving.
                user.birthday = DateFormatter.convertDate(context, frontendDate, DateFormatType.FRONTEND_DATE_SHORT, DateFormatType.BACKEND_DATE)
                saveUser(user)
            }
        })
    }

    /**
     * Without a context no dialog is shown; error 0 means no message.
     */
    private fun showEditDialog(value: String, @StringRes error: Int, editPassword: Boolean, callback: InputDialogListener) {
        context?.let { AboutMeSelectDialog(it, value, error, editPassword, callback).show() }
    }
}
