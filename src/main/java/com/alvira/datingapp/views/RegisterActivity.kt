/*
 * Runs the registration screen. It collects gender, username, email, birthday and password,
 * requires the terms checkbox to be ticked, and then either connects a new account or saves an
 * existing user. The user arrives as Gson JSON under the "user" extra written by start. onCreate
 * parses it and populateFields copies it into the form. One busy flag lets only one request run at
 * a time, whether from the submit button or a social button. The callbacks clear the flag and hide
 * the progress bar on failure, or navigate to the main screen on success.
 */
package com.alvira.datingapp.views

import app.auth.ConnectType
import web.LegalDocument
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.autofill.AutofillManager
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import app.dialogs.DateFormatType
import app.dialogs.DateFormatter
import app.dialogs.DialogUtils
import app.dialogs.LegalTextHelper
import app.cards.RegistrationValidator
import app.repo.ResultCallback
import app.repo.UserRepository
import app.resids.AppResources
import com.alvira.datingapp.network.request.ConnectReq
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.Gender
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.JsonParser

class RegisterActivity : BaseSplashActivity() {

    /**
     * Set true when a request starts and cleared by the callbacks. While it is true,
     * submitRegistration and registerWithProvider return at once, so repeated taps send nothing.
     */
    private var busy = false
    /**
     * Assigned in onCreate before populateFields runs. submitRegistration overwrites its fields
     * with the form values before each request.
     */
    private lateinit var user: User
    /**
     * Nothing in this class reassigns it, so ConnectReq always receives REGISTER from here.
     */
    private var provider: ConnectType = ConnectType.REGISTER

    /**
     * Every view below is looked up lazily and cached on first access, so none may be touched
     * before setContentView in onCreate.
     */
    private val birthdayInput by lazy { findViewById<AppCompatEditText>(AppResources.ViewIds.birthdayInput) }
    private val birthdayLayout by lazy { findViewById<TextInputLayout>(AppResources.ViewIds.birthdayLayout) }
    private val femaleRadio by lazy { findViewById<RadioButton>(AppResources.ViewIds.femaleRadio) }
    private val maleRadio by lazy { findViewById<RadioButton>(AppResources.ViewIds.maleRadio) }
    private val submitButton by lazy { findViewById<MaterialButton>(AppResources.ViewIds.submitButton) }
    private val emailInput by lazy { findViewById<AppCompatEditText>(AppResources.ViewIds.emailInput) }
    private val emailLayout by lazy { findViewById<TextInputLayout>(AppResources.ViewIds.emailLayout) }
    private val facebookButton by lazy { findViewById<MaterialButton>(AppResources.ViewIds.facebookButton) }
    private val googleButton by lazy { findViewById<MaterialButton>(AppResources.ViewIds.googleButton) }
    private val progressBar by lazy { findViewById<ProgressBar>(AppResources.ViewIds.progressBar) }
    private val usernameInput by lazy { findViewById<AppCompatEditText>(AppResources.ViewIds.usernameInput) }
    private val usernameLayout by lazy { findViewById<TextInputLayout>(AppResources.ViewIds.usernameLayout) }
    private val socialDivider by lazy { findViewById<TextView>(AppResources.ViewIds.socialDivider) }
    private val passwordInput by lazy { findViewById<AppCompatEditText>(AppResources.ViewIds.passwordInput) }
    private val passwordLayout by lazy { findViewById<TextInputLayout>(AppResources.ViewIds.passwordLayout) }
    private val privacyLink by lazy { findViewById<TextView>(AppResources.ViewIds.privacyLink) }
    private val termsCheckBox by lazy { findViewById<MaterialCheckBox>(AppResources.ViewIds.termsCheckBox) }
    private val termsLink by lazy { findViewById<TextView>(AppResources.ViewIds.termsLink) }
    private val toolbar by lazy { findViewById<Toolbar>(AppResources.ViewIds.toolbar) }
    private val footerText by lazy { findViewById<TextView>(AppResources.ViewIds.footerText) }

    /**
     * Makes the toolbar's up arrow behave exactly like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun onTermsClick(view: View) {
        WebViewActivity.open(this, LegalDocument.TERMS_OF_SERVICE)
    }

    private fun onPrivacyClick(view: View) {
        WebViewActivity.open(this, LegalDocument.PRIVACY_POLICY)
    }

    private fun onTermsCheckClick(view: View) {
        termsCheckBox.toggle()
    }

    /**
     * Order matters: copy the form into user, validate the fields, check the terms, and only then
     * mark busy and send the request.
     */
    private fun submitRegistration() {
        if (busy) {
            return
        }
        // Clears old messages first, so errors from an earlier attempt don't stay on fields that
        // are now valid.
        RegistrationValidator.clearErrors(usernameLayout, emailLayout, birthdayLayout, passwordLayout)
        // Gender is read from isSelected, which setGenderSelection keeps in step. If the female
        // radio is not selected, MALE is stored.
        user.gender = if (femaleRadio.isSelected) Gender.FEMALE else Gender.MALE
        user.username = usernameInput.text.toString()
        user.email = emailInput.text.toString()
        // The field shows the short frontend format, and the backend format is what gets validated
        // and sent.
        user.birthday = DateFormatter.convert(this, birthdayInput.text.toString(), DateFormatType.FRONTEND_DATE_SHORT, DateFormatType.BACKEND_DATE)
        user.newPassword = passwordInput.text.toString()

        val errors = RegistrationValidator.validateRegistration(user.email, user.birthday, user.username, user.newPassword)
        // On field errors the messages are shown and the method stops before busy is set, so the
        // user can fix the form and submit again.
        if (errors.size > 0) {
            RegistrationValidator.showFormErrors(this, usernameLayout, emailLayout, birthdayLayout, passwordLayout, errors)
            return
        }
        if (!termsCheckBox.isChecked) {
            // A blank error only marks the checkbox as invalid
            termsCheckBox.setError(" ")
            return
        }

        // A fresh instance is created for each request. Its methods reach the activity's views and
        // busy flag through the enclosing instance.
        class RegisterCallback : ResultCallback<User>() {
            override fun onReceive(data: User) {
                onUserReceived(data)
            }

            /**
             * If showFormErrors returns false, a generic alert is shown instead, but not while the
             * activity is finishing. Either way busy is cleared and the progress bar hidden, so
             * the form works again.
             */
            override fun onErrors(codes: List<Int>) {
                this@RegisterActivity.let { activity ->
                    if (!RegistrationValidator.showFormErrors(activity, usernameLayout, emailLayout, birthdayLayout, passwordLayout, codes)
                        && !activity.isFinishing) {
                        DialogUtils.showAlertDialog(activity)
                    }
                    progressBar.visibility = View.GONE
                    busy = false
                }
            }

            /**
             * Called only from onReceive. On Android O and later, commit ends the autofill session
             * so the entered credentials can be offered for saving. The progress bar is left
             * visible because the screen is being left.
             */
            fun onUserReceived(data: User) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getSystemService(AutofillManager::class.java)?.commit()
                }
                busy = false
                navigateToMain(data)
            }

            /**
             * Shows the request error only while the window is alive, then clears busy so the user
             * can retry.
             */
            override fun onException(e: Exception?) {
                super.onException(e)
                if (!isFinishing) {
                    DialogUtils.showRequestError(this@RegisterActivity, e)
                }
                progressBar.visibility = View.GONE
                busy = false
            }
        }

        busy = true
        progressBar.visibility = View.VISIBLE
        // A user without an id gets a new account through a ConnectReq built from the form values.
        // A user with an id is updated through saveUser.
        if (TextUtils.isEmpty(user.id)) {
            val connectReq = ConnectReq(this, provider)
            connectReq.setCredentials(user.email, user.newPassword, user.username, user.gender, user.birthday)
            UserRepository(this).connect(connectReq, RegisterCallback())
        } else {
            UserRepository(this).saveUser(user, RegisterCallback())
        }
    }

    /**
     * The selected colour is used only in the light style. In the dark style both radios use the
     * unselected colour. For example, setGenderSelection(true) in light style colours male as
     * selected and female as unselected.
     */
    private fun setGenderSelection(male: Boolean) {
        maleRadio.setTextColor(ContextCompat.getColor(this, if (male && !viewSettings.isDarkStyle()) AppResources.ColorResources.textSelected else AppResources.ColorResources.textUnselected))
        femaleRadio.setTextColor(ContextCompat.getColor(this, if (!male && !viewSettings.isDarkStyle()) AppResources.ColorResources.textSelected else AppResources.ColorResources.textUnselected))
        maleRadio.isSelected = male
        femaleRadio.isSelected = !male
    }

    /**
     * Unlike the form path, busy is cleared in onStart, so once the provider flow has begun the
     * buttons accept taps again. onFirstResult then navigates to the main screen.
     */
    private fun registerWithProvider(type: ConnectType) {
        if (busy) {
            return
        }
        busy = true
        progressBar.visibility = View.VISIBLE
        connect(type, object : ResultCallback<User>() {
            override fun onStart() {
                progressBar.visibility = View.GONE
                busy = false
            }

            override fun onFirstResult(data: User) {
                onUserReceived(data)
            }

            fun onUserReceived(data: User) {
                busy = false
                navigateToMain(data)
            }
        })
    }

    private fun populateFields() {
        // Any gender other than MALE selects the female radio.
        setGenderSelection(user.gender == Gender.MALE)
        usernameInput.setText(user.username)
        emailInput.setText(user.email)
        // An empty stored birthday leaves the field blank. Otherwise the backend date is turned
        // into the short frontend form that submitRegistration expects back.
        val birthday = if (TextUtils.isEmpty(user.birthday)) "" else DateFormatter.convert(this, user.birthday!!, DateFormatType.BACKEND_DATE, DateFormatType.FRONTEND_DATE_SHORT)
        birthdayInput.setText(birthday)
    }

    private fun onBirthdayClick(view: View) {
        if (!isFinishing) {
            // The picker opens at whatever date text the field already holds. The chosen date
            // comes back through BirthdayPickCallback.
            DialogUtils.showDatePicker(this, birthdayInput.text.toString(), BirthdayPickCallback(this))
        }
    }

    private fun onFacebookClick(view: View) {
        registerWithProvider(ConnectType.FACBEOOK)
    }

    private fun onGoogleClick(view: View) {
        registerWithProvider(ConnectType.GOOGLE)
    }

    private fun onSubmitClick(view: View) {
        submitRegistration()
    }

    private fun onMaleClick(view: View) {
        setGenderSelection(true)
    }

    private fun onFemaleClick(view: View) {
        setGenderSelection(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(AppResources.LayoutIds.activityRegister)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // A missing or empty extra gives a fresh User, which then goes down the connect path in
        // submitRegistration unless it already has an id.
        val userJson = intent.extras?.getString("user")
        user = if (TextUtils.isEmpty(userJson)) User() else parseUser(userJson!!)
        populateFields()

        birthdayInput.setOnClickListener { onBirthdayClick(it) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            emailInput.setAutofillHints("emailAddress")
            passwordInput.setAutofillHints("password")
        }
        if (!viewSettings.showFacebook(this)) {
            facebookButton.visibility = View.GONE
        }
        if (!viewSettings.showGoogleLogin(this)) {
            googleButton.visibility = View.GONE
        }
        // The divider is hidden only when both social buttons are hidden. If either button shows,
        // the divider stays.
        if (facebookButton.visibility == View.GONE && googleButton.visibility == View.GONE) {
            socialDivider.visibility = View.GONE
        }
        facebookButton.setOnClickListener { onFacebookClick(it) }
        googleButton.setOnClickListener { onGoogleClick(it) }
        submitButton.setOnClickListener { onSubmitClick(it) }
        maleRadio.setOnClickListener { onMaleClick(it) }
        femaleRadio.setOnClickListener { onFemaleClick(it) }
        // OR-ing in the underline flag keeps the text's other paint flags.
        termsLink.paintFlags = termsLink.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        termsLink.setOnClickListener { onTermsClick(it) }
        privacyLink.paintFlags = Paint.UNDERLINE_TEXT_FLAG or privacyLink.paintFlags
        privacyLink.setOnClickListener { onPrivacyClick(it) }
        footerText.text = LegalTextHelper.footerText(this)
        // LinkMovementMethod makes the link spans in the footer clickable. A tap elsewhere on the
        // footer toggles the terms checkbox.
        footerText.movementMethod = LinkMovementMethod.getInstance()
        footerText.setOnClickListener { onTermsCheckClick(it) }
    }

    /**
     * Writes the picked date into the birthday field unchanged. The date is converted only when
     * the form is submitted.
     */
    private class BirthdayPickCallback(private val activity: RegisterActivity) : DialogUtils.DialogFactory.DatePickListener {
        override fun onDateChosen(frontendDate: String) {
            activity.birthdayInput.setText(frontendDate)
        }
    }

    companion object {
        /**
         * The "user" key must match the one onCreate reads, or the screen opens with an empty
         * user.
         */
        fun start(context: Context, user: User) {
            val userJson = Gson().toJson(user)
            val intent = Intent(context, RegisterActivity::class.java)
            intent.putExtra("user", userJson)
            context.startActivity(intent)
        }

        /**
         * asJsonObject throws if the JSON is not an object, such as an array or a bare string.
         * Gson then maps the object onto User.
         */
        fun parseUser(json: String): User {
            return Gson().fromJson(JsonParser().parse(json).asJsonObject, User::class.java)
        }
    }
}
