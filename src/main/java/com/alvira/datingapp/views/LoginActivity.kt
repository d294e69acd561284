/*
 * Runs the sign-in screen with two routes: an email and password form sent through UserRepository,
 * and social sign-in (Facebook or Google) sent through the inherited connect call. Both routes
 * share the loading flag, so only one request runs at a time. On success, both routes pass the
 * returned User to navigateToMain. onCreate hides the social buttons the view settings turn off
 * and wires every button and link.
 */
package com.alvira.datingapp.views

import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.autofill.AutofillManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import app.dialogs.DialogUtils
import app.repo.ResultCallback
import app.repo.UserRepository
import resids.R
import com.alvira.datingapp.network.request.ConnectReq
import com.alvira.datingapp.network.response.ErrorCodes
import com.alvira.datingapp.storage.model.User
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import app.auth.ConnectType
import web.LegalDocument

class LoginActivity : BaseSplashActivity() {
	/**
	 * True from the moment a request starts until its callback finishes; attemptLogin and
	 * signInWith return at once while it is set, so repeated taps send no duplicate requests.
	 */
	private var loading = false
	
	private val emailField by lazy { findViewById<AppCompatEditText>(R.id.loginEmail) }
	private val emailLayout by lazy { findViewById<TextInputLayout>(R.id.loginEmailLyt) }
	
	private val passwordField by lazy { findViewById<AppCompatEditText>(R.id.loginPassword) }
	private val passwordLayout by lazy { findViewById<TextInputLayout>(R.id.loginPasswordLyt) }
	
	private val loginButton by lazy { findViewById<MaterialButton>(R.id.loginButton) }
	private val forgotPasswordLink by lazy { findViewById<TextView>(R.id.loginForgotPassword) }
	private val progressBar by lazy { findViewById<ProgressBar>(R.id.loginProgress) }
	
	private val orLabel by lazy { findViewById<TextView>(R.id.loginOr) }
	private val facebookButton by lazy { findViewById<MaterialButton>(R.id.loginFacebook) }
	private val googleButton by lazy { findViewById<MaterialButton>(R.id.loginGoogle) }
	
	private val termsLink by lazy { findViewById<TextView>(R.id.termsLink) }
	private val privacyLink by lazy { findViewById<TextView>(R.id.privacyLink) }
	private val toolbar by lazy { findViewById<Toolbar>(R.id.toolbar_main) }
	
	/**
	 * Starts a social sign-in and shows the progress bar. On onFirstResult it clears loading and
	 * navigates with the user. The onStart override hides the progress bar and clears loading, so
	 * the buttons respond again.
	 */
	private fun signInWith(connectType: ConnectType) {
		if (loading) {
			return
		}
		loading = true
		progressBar.visibility = View.VISIBLE
		
		connect(connectType, object : ResultCallback<User>() {
			override fun onFirstResult(data: User) {
				loading = false
				navigateToMain(data)
			}
			
			override fun onStart() {
				progressBar.visibility = View.GONE
				loading = false
			}
		})
	}
	
	/**
	 * Checks the form, then sends a LOGIN request with the typed credentials; each callback clears
	 * loading and the success callback navigates.
	 */
	private fun attemptLogin() {
		if (loading) {
			return
		}
		
		// Clears the errors from the previous attempt first, so a corrected field no longer shows
		// an old message.
		emailLayout.error = null
		passwordLayout.error = null
		
		// Only one error shows per attempt: with both fields empty, only the email field is
		// marked.
		if (TextUtils.isEmpty(emailField.text)) {
			emailLayout.error = getString(R.string.login_empty)
			return
		}
		
		if (TextUtils.isEmpty(passwordField.text)) {
			passwordLayout.error = getString(R.string.login_empty)
			return
		}
		
		progressBar.visibility = View.VISIBLE
		
		val req = ConnectReq(this, ConnectType.LOGIN)
		req.setCredentials(emailField.text.toString(), passwordField.text.toString())
		loading = true
		
		UserRepository(this).connect(req, object : ResultCallback<User>() {
			override fun onReceive(data: User) {
				// On Android O and later, commit tells the autofill service the form was
				// submitted, so it can offer to save the credentials.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					val autofillManager = getSystemService(AutofillManager::class.java)
					
					if (autofillManager != null) {
						autofillManager.commit()
					}
				}
				
				loading = false
				
				navigateToMain(data)
			}
			
			override fun onErrors(codes: List<Int>) {
				// Invalid credentials mark both fields with the same message, without saying which
				// one was wrong; any other error code opens a generic dialog instead.
				if (codes.contains(ErrorCodes.LOGIN_INVALID.errorNumber)) {
					emailLayout.error = getString(R.string.login_invalid_user)
					passwordLayout.error = getString(R.string.login_invalid_user)
				} else if (!isFinishing) {
					DialogUtils.showErrorDialog(this@LoginActivity)
				}
				
				progressBar.visibility = View.GONE
				loading = false
			}
			
			override fun onException(exception: Exception?) {
				if (!isFinishing) {
					DialogUtils.showExceptionDialog(this@LoginActivity, exception)
				}
				
				progressBar.visibility = View.GONE
				loading = false
			}
		})
	}
	
	/**
	 * Makes the toolbar up arrow behave like the back button.
	 */
	override fun onSupportNavigateUp() : Boolean {
		onBackPressed()
		return true
	}
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_login)
		setSupportActionBar(toolbar)
		
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		supportActionBar?.setDisplayShowHomeEnabled(true)
		
		if (!viewSettings.showFacebook(this)) {
			facebookButton.visibility = View.GONE
		}
		
		if (!viewSettings.showGoogleLogin(this)) {
			googleButton.visibility = View.GONE
		}
		
		// The "or" divider only separates the form from the social buttons, so it is hidden when
		// both buttons were hidden just above.
		if (facebookButton.visibility == View.GONE && googleButton.visibility == View.GONE) {
			orLabel.visibility = View.GONE
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			emailField.setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS)
			passwordField.setAutofillHints(View.AUTOFILL_HINT_PASSWORD)
		}
		
		loginButton.setOnClickListener {
			attemptLogin()
		}
		
		facebookButton.setOnClickListener {
			signInWith(ConnectType.FACBEOOK)
		}
		
		googleButton.setOnClickListener {
			signInWith(ConnectType.GOOGLE)
		}
		
		// OR-ing in the underline flag keeps the text's existing paint flags and makes the link
		// look clickable.
		forgotPasswordLink.paintFlags = forgotPasswordLink.paintFlags or Paint.UNDERLINE_TEXT_FLAG
		forgotPasswordLink.setOnClickListener {
			WebViewActivity.open(this, LegalDocument.FORGET_PASSWORD)
		}
		
		termsLink.paintFlags = termsLink.paintFlags or Paint.UNDERLINE_TEXT_FLAG
		termsLink.setOnClickListener {
			WebViewActivity.open(this, LegalDocument.TERMS_OF_SERVICE)
		}
		
		privacyLink.paintFlags = privacyLink.paintFlags or Paint.UNDERLINE_TEXT_FLAG
		privacyLink.setOnClickListener {
			WebViewActivity.open(this, LegalDocument.PRIVACY_POLICY)
		}
	}
}
