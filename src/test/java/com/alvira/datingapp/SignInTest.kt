package com.alvira.datingapp

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.repo.SplashLoader
import app.resids.ViewIds
import app.cards.RegistrationValidator
import app.core.App
import app.fragments.RegisterFragment
import app.repo.UserRepository
import backend.BackendServer
import com.facebook.login.LoginManager
import com.alvira.datingapp.network.response.ErrorCodes
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.views.LoginActivity
import com.alvira.datingapp.views.MainActivity
import com.alvira.datingapp.views.RegisterActivity
import com.alvira.datingapp.views.SplashActivity
import com.google.android.material.textfield.TextInputLayout
import fragments.RegisterListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Start-up, registration, login and logout through the app's screens against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    companion object {
        lateinit var server: BackendServer

        @BeforeClass
        @JvmStatic
        fun backend() {
            server = BackendServer.start()
            System.setProperty("backend.url", server.baseUrl())
        }
    }

    // a new bus for each test, as a new process would have: a delivery cut off when a test ends
    // leaves the old bus's main-thread poster stuck
    @org.junit.Before
    fun newEventBus() {
        org.greenrobot.eventbus.EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }

    // the main screen is only noted as started (these jobs end where it opens), unless a test opens it
    private val main = "com.alvira.datingapp.views.MainActivity"
    private var opensMain = false
    private val phone = Phone { it != main || opensMain }

    private fun shown(name: String) = runCatching { phone.find(name) }.isSuccess

    private fun error(layout: String) = (phone.find(layout) as TextInputLayout).error?.toString()

    private fun splash(): Phone {
        phone.launch()
        assertTrue(phone.waitUntil { shown("emailLoginButton") })
        // The buttons show once the silent Google sign-in fails, before the splash has registered the
        // device and looked for a stored user (on the repositories' thread). A sign-in tapped before
        // that look ends could be taken for a stored user, and the splash would leave for the main
        // screen on its own.
        assertTrue(phone.waitUntil { App.from(phone.app).settings.clientHash.isNotEmpty() })
        phone.waitUntil(300) { false }
        var looked = false
        UserRepository(phone.app).execute { looked = true }
        assertTrue(phone.waitUntil { looked })
        return phone
    }

    private fun login(email: String, password: String) {
        phone.tap("emailLoginButton")
        assertTrue(phone.waitUntil { phone.top is LoginActivity })
        phone.type("loginEmail", email)
        phone.type("loginPassword", password)
        phone.tap("loginButton")
    }

    private fun registerForm(email: String, gender: String = "femaleButton") {
        phone.tap(gender)
        assertTrue(phone.waitUntil { phone.top is RegisterActivity })
        phone.type("usernameInput", "Bea")
        phone.type("emailInput", email)
        phone.type("passwordInput", "secret12")
        phone.tap("birthdayInput")
        phone.pick("1990-05-17")
    }

    @Test
    fun startRegistersTheDeviceAndOffersSignIn() {
        splash()
        assertTrue(App.from(phone.app).settings.clientHash.isNotEmpty())
        assertTrue(shown("maleButton") && shown("femaleButton"))
    }

    @Test
    fun newUserRegistersAndOpensTheMainScreen() {
        // a man, under the backend's default view settings: every menu entry and the game
        opensMain = true
        splash()
        registerForm("bea@example.com", "maleButton")
        phone.tap("termsCheckBox")
        phone.tap("submitButton")
        assertTrue(phone.waitUntil { phone.top is MainActivity })
        assertEquals("bea@example.com", UserRepository(phone.app).getCurrentUser()!!.email)
    }

    @Test
    fun facebookSignsInWithThePhonesAccount() {
        LoginManager.deviceAccount = "bea.fb"
        splash()
        phone.tap("Facebook")
        // a new account is asked for its location first
        assertTrue(phone.waitUntil { shadowOf(phone.top).lastRequestedPermission != null })
        phone.answer(false)
        assertTrue(phone.waitUntil { main in phone.started })
        assertTrue(UserRepository(phone.app).getCurrentUser() != null)
    }

    @Test
    fun socialSignInWaitsForARunningLogin() {
        LoginManager.deviceAccount = "bea.fb"
        splash()
        login("anna@example.com", "secret1")
        // the login is still running: Facebook's login screen does not open
        phone.tap("loginFacebook")
        assertTrue(generateSequence { shadowOf(phone.top).nextStartedActivityForResult }.none { it.intent.action == "com.facebook.LOGIN" })
        // the running login ends on the main screen, before the next test starts
        assertTrue(phone.waitUntil { main in phone.started })
    }

    @Test
    fun logoutReturnsToTheSplashWithoutUser() {
        splash()
        login("anna@example.com", "secret1")
        assertTrue(phone.waitUntil { main in phone.started })
        UserRepository(phone.app).logout()
        assertTrue(phone.waitUntil { phone.top is SplashActivity && shown("emailLoginButton") })
        assertTrue(phone.top.intent.getBooleanExtra("isLogout", false))
        assertNull(UserRepository(phone.app).getCurrentUser())
    }

    @Test
    fun wrongPasswordIsRefusedOnBothFields() {
        splash()
        login("anna@example.com", "wrong12")
        assertTrue(phone.waitUntil { error("loginPasswordLyt") != null })
        assertEquals(error("loginEmailLyt"), error("loginPasswordLyt"))
        assertTrue(phone.top is LoginActivity)
        assertNull(UserRepository(phone.app).getCurrentUser())
    }

    @Test
    fun emptyLoginFieldsAreRefusedOnTheForm() {
        splash()
        login("anna@example.com", "")
        phone.waitUntil(500) { false }
        assertNull(error("loginEmailLyt"))
        assertTrue(error("loginPasswordLyt")!!.isNotEmpty())
        assertTrue(phone.top is LoginActivity)
    }

    @Test
    fun registrationNeedsTheTermsAndShowsServerErrorsOnTheirFields() {
        splash()
        registerForm("anna@example.com")
        phone.tap("submitButton")
        phone.waitUntil(500) { false }
        assertEquals(" ", (phone.find("termsCheckBox") as TextView).error?.toString())
        phone.tap("termsCheckBox")
        phone.tap("submitButton")
        assertTrue(phone.waitUntil { error("emailLayout") != null })
        assertTrue(phone.top is RegisterActivity)
    }

    @Test
    fun theRegisterFormShownInPlaceStaysWhenTheSplashComesBack() {
        // the default splash with the register form in place of its buttons
        server.viewSettings.addProperty("splash", 2)
        server.viewSettings.addProperty("register", 1)
        SplashLoader(phone.app).loadClient()
        SplashLoader(phone.app).load()
        assertTrue(phone.waitUntil { App.from(phone.app).viewSettings?.isRegisterFragment() == true })
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertTrue(phone.waitUntil { splash.get().findViewById<View>(ViewIds.registerButton).isShown })
        splash.get().findViewById<View>(ViewIds.registerButton).performClick()
        val form = splash.get().findViewById<View>(ViewIds.fragmentContainer)
        assertTrue(phone.waitUntil { form.isShown })
        // the user leaves the app and comes back
        splash.pause().stop().restart().start().resume()
        phone.waitUntil(1500) { false }
        server.viewSettings.remove("splash")
        server.viewSettings.remove("register")
        assertTrue(form.isShown)
    }

    @Test
    fun loginFormWorksAgainWhenItComesBackFromTheBackStack() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        controller.get().setTheme(R.style.AppTheme)
        val activity = controller.setup().get()
        val form = RegisterFragment().apply {
            configure(object : RegisterListener {
                override fun onAuthenticated(user: User) {}
            })
        }
        val fragments = activity.supportFragmentManager
        fragments.beginTransaction().add(android.R.id.content, form).commitNow()
        fragments.beginTransaction().replace(android.R.id.content, Fragment()).addToBackStack(null).commit()
        fragments.executePendingTransactions()
        fragments.popBackStackImmediate()
        // A login form: no terms, and without a password it says the fields are empty
        assertFalse(activity.findViewById<View>(R.id.register_terms_check).isShown)
        activity.findViewById<View>(R.id.register_submit).performClick()
        assertEquals(activity.getString(R.string.error_fields_empty), activity.findViewById<TextView>(R.id.register_error).text.toString())
    }

    @Test
    fun validatorRules() {
        val codes = RegistrationValidator.validateRegistration("no-mail", "2020-01-01", "B", "123")
        assertEquals(listOf(ErrorCodes.USERNAME_TOO_SHORT, ErrorCodes.BIRTHDAY_TOO_YOUNG, ErrorCodes.EMAIL_INVALID,
            ErrorCodes.PASSWORD_TO_SHORT).map { it.errorNumber }, codes)
        assertEquals(listOf(ErrorCodes.BIRTHDAY_INVALID.errorNumber),
            RegistrationValidator.validateRegistration("a@b.de", null, "Bea", "", passwordRequired = false))
    }
}
