/*
 * Shows one form that either registers a new account or logs in, depending on the register flag
 * that configure sets before the view is built. onCreateView inflates the layout, and
 * onViewCreated hides the register-only rows in login mode, can recolour the form, fades it in and
 * wires the click handlers. submitForm copies the fields into the held User, checks them and
 * passes a ConnectCallback to UserRepository, which either connects with a ConnectReq or saves a
 * user that already has an id. The submitting flag and the disabled submit button block repeat
 * submissions until a callback method clears them, and the callbacks touch views only while the
 * fragment's view exists.
 */
package app.fragments

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.autofill.AutofillManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import app.cards.RegistrationValidator
import app.dialogs.DateFormatType
import app.dialogs.DateFormatter
import app.dialogs.DialogUtils
import app.dialogs.LegalTextHelper
import app.auth.ConnectType
import app.repo.ResultCallback
import app.repo.UserRepository
import app.resids.AppResources
import com.alvira.datingapp.network.request.ConnectReq
import com.alvira.datingapp.network.response.ErrorCodes
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.Gender
import com.alvira.datingapp.views.ViewSettingsFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textview.MaterialTextView
import fragments.RegisterListener

class RegisterFragment : ViewSettingsFragment() {
    /**
     * Null until configure runs; in that case a successful result still resets the form, but
     * nobody is told.
     */
    private var listener: RegisterListener? = null
    /**
     * True shows the username, birthday, gender, options and terms views and sends REGISTER; false
     * makes a login form. The field defaults to true, but configure's parameter defaults to false,
     * so calling configure without it switches to login.
     */
    private var register = true
    /**
     * When true, onViewCreated recolours the form and each gender tap swaps the radio text
     * colours.
     */
    private var useFormColors = false
    /**
     * Read only in onCreateView; when false, the root layout's background is cleared.
     */
    private var showBackground = false
    /**
     * Supplies the prefilled email, username and gender, and submitForm writes the entered values
     * back into this same object. An empty id sends it down the connect path instead of saveUser.
     */
    private var user: User = User()
    /**
     * Set true just before a request starts and reset in each ConnectCallback method, so
     * submitForm ignores taps in between.
     */
    private var submitting: Boolean = false

    /**
     * Each lookup reads the current view, so it must happen while the view exists, or requireView
     * throws.
     */
    private val birthdayInput: EditText get() = requireView().findViewById(AppResources.ViewIds.register_birthday)

    /**
     * Hidden in login mode; a click on the row opens the same date picker as a click on the field.
     */
    private val birthdayRow: LinearLayout get() = requireView().findViewById(AppResources.ViewIds.register_birthday_container)

    /**
     * Gender is tracked through isSelected on the two radios rather than the RadioGroup's checked
     * state, and submitForm reads femaleRadio.isSelected.
     */
    private val femaleRadio: RadioButton get() = requireView().findViewById(AppResources.ViewIds.register_female)

    /**
     * Disabled while a request runs, and re-enabled by the callbacks.
     */
    private val submitButton: MaterialButton get() = requireView().findViewById(AppResources.ViewIds.register_submit)

    private val maleRadio: RadioButton get() = requireView().findViewById(AppResources.ViewIds.register_male)

    private val emailInput: AppCompatEditText get() = requireView().findViewById(AppResources.ViewIds.register_email)

    /**
     * Holds one message at a time; each login attempt hides it first.
     */
    private val errorText: MaterialTextView get() = requireView().findViewById(AppResources.ViewIds.register_error)

    /**
     * Hidden in login mode, together with the birthday and options rows.
     */
    private val genderGroup: RadioGroup get() = requireView().findViewById(AppResources.ViewIds.register_gender)

    private val birthdayIcon: ImageView get() = requireView().findViewById(AppResources.ViewIds.register_icon_birthday)

    /**
     * The four field icons are tinted with the hint colour by applyTintColors.
     */
    private val emailIcon: ImageView get() = requireView().findViewById(AppResources.ViewIds.register_icon_email)

    private val passwordIcon: ImageView get() = requireView().findViewById(AppResources.ViewIds.register_icon_password)

    private val usernameIcon: ImageView get() = requireView().findViewById(AppResources.ViewIds.register_icon_username)

    private val passwordInput: AppCompatEditText get() = requireView().findViewById(AppResources.ViewIds.register_password)

    private val rootLayout: ConstraintLayout get() = requireView().findViewById(AppResources.ViewIds.register_root)

    /**
     * Checking it is required only when registering, and only after validation passes.
     */
    private val termsCheckBox: MaterialCheckBox get() = requireView().findViewById(AppResources.ViewIds.register_terms_check)

    private val linkText: TextView get() = requireView().findViewById(AppResources.ViewIds.register_terms_text)

    private val usernameInput: AppCompatEditText get() = requireView().findViewById(AppResources.ViewIds.register_username)

    /**
     * Hidden in login mode.
     */
    private val optionsRow: LinearLayout get() = requireView().findViewById(AppResources.ViewIds.register_options)

    /**
     * Must run before the view is created, because onCreateView and onViewCreated read
     * showBackground, useFormColors and register. A later call still changes how submitForm
     * behaves, but it does not change which views are shown.
     */
    fun configure(
        listener: RegisterListener,
        register: Boolean = false,
        user: User = User(),
        useFormColors: Boolean = false,
        showBackground: Boolean = false,
    ) {
        this.listener = listener
        this.register = register
        this.user = user
        this.useFormColors = useFormColors
        this.showBackground = showBackground
    }

    /**
     * Returns early when detached, so it needs no view-state guard. The colour swap happens only
     * with useFormColors, where applyTintColors set the base colours.
     */
    private fun updateGenderSelection(isMale: Boolean) {
        context ?: return

        if (useFormColors) {
            maleRadio.setTextColor(ContextCompat.getColor(requireContext(), if (isMale) AppResources.ColorResources.form_text_selected else AppResources.ColorResources.form_text))
            femaleRadio.setTextColor(ContextCompat.getColor(requireContext(), if (isMale) AppResources.ColorResources.form_text else AppResources.ColorResources.form_text_selected))
        }

        // These flags decide the submitted gender. For example, tapping male sets male true and
        // female false, so submitForm picks MALE.
        maleRadio.isSelected = isMale
        femaleRadio.isSelected = !isMale
    }

    /**
     * Text uses form_text, while hints, underlines and icons use form_hint. Called only when
     * useFormColors is set.
     */
    private fun applyTintColors() {
        val enabledColor = ContextCompat.getColor(requireContext(), AppResources.ColorResources.form_text)
        val disabledColor = ContextCompat.getColor(requireContext(), AppResources.ColorResources.form_hint)
        // One state list is used for every field underline, so focused and unfocused underlines
        // share the hint colour.
        val disabledColors = ColorStateList.valueOf(disabledColor)

        maleRadio.setTextColor(enabledColor)
        femaleRadio.setTextColor(enabledColor)

        emailInput.setTextColor(enabledColor)
        emailInput.setHintTextColor(disabledColor)
        ViewCompat.setBackgroundTintList(emailInput, disabledColors)
        emailIcon.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN)

        passwordInput.setTextColor(enabledColor)
        passwordInput.setHintTextColor(disabledColor)
        ViewCompat.setBackgroundTintList(passwordInput, disabledColors)
        passwordIcon.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN)
        usernameInput.setTextColor(enabledColor)
        usernameInput.setHintTextColor(disabledColor)
        ViewCompat.setBackgroundTintList(usernameInput, disabledColors)
        usernameIcon.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN)
        birthdayInput.setTextColor(enabledColor)
        birthdayInput.setHintTextColor(disabledColor)
        ViewCompat.setBackgroundTintList(birthdayInput, disabledColors)
        birthdayIcon.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN)

        termsCheckBox.setTextColor(enabledColor)
        // The checkbox mark uses the text colour, not the hint colour that the input fields get.
        termsCheckBox.buttonTintList = ColorStateList.valueOf(enabledColor)

        linkText.setTextColor(enabledColor)
        errorText.setTextColor(enabledColor)

    }

    /**
     * On the register path all fields are read and RegistrationValidator returns error codes,
     * where an empty list means valid. On the login path only emptiness is checked, first the
     * email and then the password, and it stops at the first blank field with an error icon on
     * that field.
     */
    private fun submitForm() {
        if (submitting) {
            return
        }
        val context = context ?: return
        user.email = emailInput.text.toString()
        // Because onViewCreated always selects one radio, anything other than a selected female
        // radio is sent as MALE.
        user.gender = if (femaleRadio.isSelected) Gender.FEMALE else Gender.MALE
        var errors: List<Int> = emptyList()
        if (register) {
            user.username = usernameInput.text.toString()
            // An empty birthday is stored as null; otherwise the field text is converted from
            // FRONTEND_DATE_SHORT to BACKEND_DATE before validation.
            user.birthday = if (TextUtils.isEmpty(birthdayInput.text.toString())) {
                null
            } else {
                DateFormatter.convert(
                    context,
                    birthdayInput.text.toString(),
                    DateFormatType.FRONTEND_DATE_SHORT,
                    DateFormatType.BACKEND_DATE
                )
            }
            user.newPassword = passwordInput.text.toString()
            errors = RegistrationValidator.validateRegistration(user.email, user.birthday, user.username, user.newPassword)
        } else {
            // Clears the previous login message before checking again.
            errorText.visibility = View.GONE
            user.password = passwordInput.text.toString()
            // The email is checked first, so with both fields empty only the email field gets the
            // error icon.
            if (TextUtils.isEmpty(user.email)) {
                emailInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, AppResources.Drawable2.ic_input_error, 0)
                errorText.setText(AppResources.StringIds2.error_fields_empty)
                errorText.visibility = View.VISIBLE
                return
            }
            if (TextUtils.isEmpty(user.password)) {
                passwordInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, AppResources.Drawable2.ic_input_error, 0)
                errorText.setText(AppResources.StringIds2.error_fields_empty)
                errorText.visibility = View.VISIBLE
                return
            }
        }
        if (errors.isEmpty()) {
            // The terms check comes after validation, so a form with errors shows those errors
            // before any terms prompt.
            if (register && !termsCheckBox.isChecked) {
                // A single space sets the error state on the checkbox without visible message
                // text.
                termsCheckBox.error = " "
                return
            }
            // Disabled before the request starts, so a second tap cannot reach submitForm through
            // the button.
            submitButton.isEnabled = false
            val connectCallback = ConnectCallback(context, this)
            submitting = true
            // A user that already has an id is saved rather than connected; the listener is told
            // by the callback. submitting stays true until the callback clears it.
            if (TextUtils.isEmpty(user.id)) {
                val request = ConnectReq(
                    context,
                    if (register) ConnectType.REGISTER else ConnectType.LOGIN
                )
                if (register) {
                    request.setCredentials(
                        user.email,
                        user.newPassword,
                        user.username,
                        user.gender,
                        user.birthday
                    )
                } else {
                    request.setCredentials(user.email, user.password)
                }
                UserRepository(context).connect(request, connectCallback)
            } else {
                UserRepository(context).saveUser(user, connectCallback)
                // In the save branch the button is enabled again at once, but submitting stays
                // true, so further taps return early until a callback runs.
                submitButton.isEnabled = true
            }
        } else {
            // Shows the validation codes on the matching fields; the returned Boolean is not used
            // here.
            RegistrationValidator.showErrorText(
                context,
                errorText,
                usernameInput,
                emailInput,
                birthdayInput,
                passwordInput,
                errors
            )
        }
    }

    /**
     * Every result path clears submitting and re-enables the button when a view exists. It keeps
     * strong references to the context and the fragment for the lifetime of the request.
     */
    private class ConnectCallback(
        private val context: Context,
        private val fragment: RegisterFragment
    ) : ResultCallback<User>() {
        override fun onReceive(user: User) {
            onUserLoaded(user)
        }

        fun onUserLoaded(user: User) {
            // AutofillManager exists only from API 26; commit tells the autofill service that the
            // form was submitted, so it can offer to save the entered credentials.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val autofillManager = context.getSystemService(
                    AutofillManager::class.java
                )
                autofillManager?.commit()
            }
            fragment.submitting = false
            if (fragment.listener != null) {
                fragment.listener?.onAuthenticated(user)
            }
            // The response can arrive after the view is destroyed, and the view getters would then
            // throw through requireView.
            if (fragment.view != null) {
                fragment.submitButton.isEnabled = true
            }
        }

        override fun onErrors(errorCodes: List<Int>) {
            // Login failures with the login, ident or password codes show an inline message on
            // both fields and no dialog. Other login errors show an alert. On register,
            // showErrorText tries to place the codes on the fields, and the alert appears only
            // when it returns false. With a register error and no view, the whole condition is
            // false, so nothing is shown.
            if (!fragment.register &&
                (errorCodes.contains(ErrorCodes.LOGIN_INVALID.errorNumber) ||
                    errorCodes.contains(ErrorCodes.IDENT_INVALID.errorNumber) ||
                    errorCodes.contains(ErrorCodes.PASSWORD_INVALID.errorNumber))
            ) {
                if (fragment.view != null) {
                    fragment.errorText.visibility = View.VISIBLE
                    fragment.errorText.setText(AppResources.StringIds2.error_login_invalid)
                    fragment.emailInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, AppResources.Drawable2.ic_input_error, 0)
                    fragment.passwordInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, AppResources.Drawable2.ic_input_error, 0)
                }
            } else if (!fragment.register ||
                fragment.view != null && !RegistrationValidator.showErrorText(
                    context,
                    fragment.errorText,
                    fragment.usernameInput,
                    fragment.emailInput,
                    fragment.birthdayInput,
                    fragment.passwordInput,
                    errorCodes
                )
            ) {
                DialogUtils.DialogFactory.showAlertDialog(context)
            }
            fragment.submitting = false
            if (fragment.view != null) {
                fragment.submitButton.isEnabled = true
            }
        }

        /**
         * Shows a request error dialog for the exception, then resets the same state as the other
         * paths.
         */
        override fun onException(e: Exception?) {
            super.onException(e)
            DialogUtils.DialogFactory.showRequestError(context, e)
            fragment.submitting = false
            if (fragment.view != null) {
                fragment.submitButton.isEnabled = true
            }
        }
    }

    /**
     * applyTintColors runs before updateGenderSelection, so the selected radio's highlight colour
     * is applied last.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (useFormColors) {
            applyTintColors()
        }
        // One value drives every register-only view.
        val visibility = if (register) View.VISIBLE else View.GONE
        optionsRow.visibility = visibility
        birthdayRow.visibility = visibility
        genderGroup.visibility = visibility
        submitButton.setText(if (register) AppResources.StringIds2.register else AppResources.StringIds2.login)
        termsCheckBox.visibility = visibility

        // Starts fully transparent and fades in over 500 ms after a 100 ms delay.
        rootLayout.apply {
            alpha = 0f
            animate()
                .alpha(1f)
                .setDuration(500)
                .setStartDelay(100)
                .start()
        }

        // The picker starts from the current field text, and DateCallback writes the chosen date
        // back.
        val showDate = View.OnClickListener {
            DialogUtils.DialogFactory.showDatePicker(
                view.context,
                birthdayInput.text.toString(),
                DateCallback(this)
            )
        }
        birthdayRow.setOnClickListener(showDate)
        birthdayInput.setOnClickListener(showDate)
        submitButton.setOnClickListener { submitForm() }
        maleRadio.setOnClickListener { updateGenderSelection(true) }
        femaleRadio.setOnClickListener { updateGenderSelection(false) }
        linkText.text = LegalTextHelper.createLinkedTerms(requireContext())
        linkText.movementMethod = LinkMovementMethod.getInstance()
        // Besides the links handled by LinkMovementMethod, a click on the terms text toggles the
        // checkbox.
        linkText.setOnClickListener { termsCheckBox.toggle() }

        // Any stored gender other than MALE, including an unset one, starts with female selected.
        updateGenderSelection(user.gender == Gender.MALE)
        emailInput.setText(user.email)
        usernameInput.setText(user.username)
    }

    /**
     * Inflates without attaching to the container, as the fragment manager attaches the view
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(AppResources.LayoutIds.fragment_register, container, false)
        if (!showBackground) {
            // Resource 0 removes the root background entirely.
            view.findViewById<View>(AppResources.ViewIds.register_root).setBackgroundResource(0)
        }
        return view
    }

    // Writes the date picked in the dialog back into the birthday field.
    private class DateCallback(private val fragment: RegisterFragment) : DialogUtils.DialogFactory.DatePickListener {
        /**
         * submitForm later reads this text as FRONTEND_DATE_SHORT when it converts it to
         * BACKEND_DATE.
         */
        override fun onDateChosen(frontendDate: String) {
            fragment.birthdayInput.setText(frontendDate)
        }
    }
}
