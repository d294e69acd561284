/*
 * Splash screen that builds one of three layouts from viewSettings, wires the sign-in, register
 * and legal-link buttons, and keeps a small state of DEFAULT, LOADING or FRAGMENT that decides
 * what is on screen. setStatus is the one way to change that state, and it sends each change to
 * the handler for the current layout. On create a silent Google sign-in may start. On each start
 * outside FRAGMENT the screen shows loading, requests a push id, loads the client and then the
 * current user. Sign-in and registration open either in place, in a dialog or in other activities,
 * and each successful path hands a User to navigateToMain.
 */
package com.alvira.datingapp.views

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import app.cards.BackgroundCrossfader
import app.cards.ImagePairSlideshow
import app.cards.PagedItemQueue
import app.cards.UserCardCycler
import app.dialog.ContainerDialogFragment
import app.fragments.RegisterFragment
import fragments.RegisterListener
import fragments.SplashStatus
import app.dialogs.ConnectionUtils
import app.dialogs.DialogUtils
import web.LegalDocument
import app.auth.ConnectType
import app.repo.ResultCallback
import app.repo.SplashLoader
import app.repo.UserRepository
import app.resids.ColorResources
import resids.DrawableIds
import app.resids.LayoutIds
import app.resids.ViewIds
import com.alvira.datingapp.storage.model.Client
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.ViewSettings
import com.alvira.datingapp.storage.model.enums.Gender
import com.alvira.datingapp.widgets.NetworkImage
import com.alvira.datingapp.widgets.RoundActionButton
import com.google.android.material.button.MaterialButton

class SplashActivity : BaseSplashActivity() {

    /**
     * Each lazy view here resolves with findViewById on first read, so it may be read only after
     * setContentView. It should also be read only for views in the layout chosen in onCreate,
     * because ids from the other two layouts are not there to find.
     */
    private val titleText: TextView by lazy { findViewById<TextView>(ViewIds.titleText) }
    /**
     * Set only when showTopUser is on, so every use goes through a safe call. It is paused and
     * resumed both by status changes and by the pause and resume lifecycle.
     */
    private var carouselController: PagedItemQueue? = null
    private val rootLayout: ConstraintLayout by lazy { findViewById<ConstraintLayout>(ViewIds.rootLayout) }
    private val facebookButton: MaterialButton by lazy { findViewById<MaterialButton>(ViewIds.facebookButton) }
    private val fragmentContainer: FrameLayout by lazy { findViewById<FrameLayout>(ViewIds.fragmentContainer) }
    private val googleButton: MaterialButton by lazy { findViewById<MaterialButton>(ViewIds.googleButton) }
    private val logoImage: ImageView by lazy { findViewById<ImageView>(ViewIds.logoImage) }
    private val loadingProgress: ProgressBar by lazy { findViewById<ProgressBar>(ViewIds.loadingProgress) }
    private val loginButton: MaterialButton by lazy { findViewById<MaterialButton>(ViewIds.loginButton) }
    private val privacyPolicyText: TextView by lazy { findViewById<TextView>(ViewIds.privacyPolicyText) }
    private val registerButton: MaterialButton by lazy { findViewById<MaterialButton>(ViewIds.registerButton) }
    private val buttonsLayout: LinearLayout by lazy { findViewById<LinearLayout>(ViewIds.buttonsLayout) }
    private val termsText: TextView by lazy { findViewById<TextView>(ViewIds.termsText) }
    /**
     * Created only for the image layout. It is started in onResume and stopped in onPause.
     */
    private var backgroundCrossfader: BackgroundCrossfader? = null
    private val photoImage: NetworkImage by lazy { findViewById<NetworkImage>(ViewIds.photoImage) }
    private val subtitleText: TextView by lazy { findViewById<TextView>(ViewIds.subtitleText) }
    private val femaleButton: RoundActionButton by lazy { findViewById<RoundActionButton>(ViewIds.femaleButton) }
    private val emailLoginButton: MaterialButton by lazy { findViewById<MaterialButton>(ViewIds.emailLoginButton) }
    private val maleButton: RoundActionButton by lazy { findViewById<RoundActionButton>(ViewIds.maleButton) }
    private val facebookLoginButton: MaterialButton by lazy { findViewById<MaterialButton>(ViewIds.facebookLoginButton) }
    private val googleLoginButton: MaterialButton by lazy { findViewById<MaterialButton>(ViewIds.googleLoginButton) }
    private val headerImage: ImageView by lazy { findViewById<ImageView>(ViewIds.headerImage) }
    private val topUserLayout: LinearLayout by lazy { findViewById<LinearLayout>(ViewIds.topUserLayout) }
    private val bottomLayout: LinearLayout by lazy { findViewById<LinearLayout>(ViewIds.bottomLayout) }
    private val titleLabel: TextView by lazy { findViewById<TextView>(ViewIds.titleLabel) }
    private val leftImage: ImageView by lazy { findViewById<ImageView>(ViewIds.leftImage) }
    private val rightImage: ImageView by lazy { findViewById<ImageView>(ViewIds.rightImage) }
    private val facebookImageButton: MaterialButton by lazy { findViewById<MaterialButton>(ViewIds.facebookImageButton) }
    private val imageContainer: FrameLayout by lazy { findViewById<FrameLayout>(ViewIds.imageContainer) }
    private val googleImageButton: MaterialButton by lazy { findViewById<MaterialButton>(ViewIds.googleImageButton) }
    private val logoImageView: ImageView by lazy { findViewById<ImageView>(ViewIds.logoImageView) }
    private val progressIndicator: ProgressBar by lazy { findViewById<ProgressBar>(ViewIds.progressIndicator) }
    private val loginImageButton: MaterialButton by lazy { findViewById<MaterialButton>(ViewIds.loginImageButton) }
    private val privacyPolicyTextView: TextView by lazy { findViewById<TextView>(ViewIds.privacyPolicyTextView) }
    private val registerImageButton: MaterialButton by lazy { findViewById<MaterialButton>(ViewIds.registerImageButton) }
    private val imageButtonsLayout: LinearLayout by lazy { findViewById<LinearLayout>(ViewIds.imageButtonsLayout) }
    private val termsImageText: TextView by lazy { findViewById<TextView>(ViewIds.termsImageText) }
    private val networkImage: NetworkImage by lazy { findViewById<NetworkImage>(ViewIds.networkImage) }
    private val descriptionText: TextView by lazy { findViewById<TextView>(ViewIds.descriptionText) }
    private val progressBar: ProgressBar by lazy { findViewById<ProgressBar>(ViewIds.progressBar) }
    private val progressContainer: LinearLayout by lazy { findViewById<LinearLayout>(ViewIds.progressContainer) }
    private val oldTitleText: AppCompatTextView by lazy { findViewById<AppCompatTextView>(ViewIds.oldTitleText) }
    private val oldSubtitleText: AppCompatTextView by lazy { findViewById<AppCompatTextView>(ViewIds.oldSubtitleText) }
    private val oldLinkText: AppCompatTextView by lazy { findViewById<AppCompatTextView>(ViewIds.oldLinkText) }
    /**
     * Assigned first thing in onCreate after super. loadClientData and registerPushToken run later
     * from onStart, so they always find it set.
     */
    protected lateinit var clientManager: SplashLoader
    private var registerFragment: RegisterFragment? = null
    protected var registerDialog: ContainerDialogFragment? = null
    /**
     * Guards against a second interactive social login. Only the non-silent path sets it, and both
     * callback outcomes clear it.
     */
    private var loginInProgress: Boolean = false
    /**
     * Starts as DEFAULT, so an early setStatus(DEFAULT) is a no-op and the layout keeps its
     * inflated visibility until the status first changes.
     */
    private var status: SplashStatus = SplashStatus.DEFAULT

    /**
     * Binds the views every layout shares, with each layout passing its own instances.
     * registerView is nullable because the old layout has no register button and reaches
     * registration through the gender buttons instead.
     */
    private fun bindButtons(
        logo: ImageView,
        title: TextView,
        facebookView: View,
        googleView: View,
        loginView: View,
        registerView: View?,
        termsView: TextView,
        privacyView: TextView
    ) {
        facebookView.setOnClickListener { onFacebookClicked(it) }
        googleView.setOnClickListener { onGoogleClicked(it) }
        loginView.setOnClickListener { onLoginClicked(it) }
        registerView?.setOnClickListener { onRegisterClicked(it) }
        // OR adds the underline while keeping any paint flags the view already has. The same is
        // done for the privacy link below.
        termsView.paintFlags = termsView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        termsView.setOnClickListener { onTermsClicked(it) }
        privacyView.paintFlags = privacyView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        privacyView.setOnClickListener { onPrivacyClicked(it) }
        logo.setImageResource(if (viewSettings.isStyleClear()) DrawableIds.splashLogoClear else DrawableIds.splashLogo)
        if (viewSettings.coloredSplashTitle()) {
            title.setTextColor(ContextCompat.getColor(this, ColorResources.splashTitle))
            if (viewSettings.isStyleClear()) {
                // Runs only when both the colored title and the clear style are on. It sets both a
                // tint list and a plain background color on the root.
                ViewCompat.setBackgroundTintList(rootLayout, ColorStateList.valueOf(ContextCompat.getColor(this, ColorResources.splashBackground)))
                rootLayout.setBackgroundColor(ContextCompat.getColor(this, ColorResources.splashBackground))
            }
        }
        // Reads the layout choice from settings again instead of using the views passed in, so its
        // branch order must match onCreate.
        updateSocialButtons(viewSettings)
    }

    private fun onFacebookClicked(view: View) {
        startSocialLogin(ConnectType.FACBEOOK)
    }

    private fun onGoogleClicked(view: View) {
        startSocialLogin(ConnectType.GOOGLE)
    }

    private fun onLoginClicked(view: View) {
        openAuthScreen(false)
    }

    private fun onRegisterClicked(view: View) {
        openAuthScreen(true)
    }

    private fun onTermsClicked(view: View) {
        WebViewActivity.start(this, LegalDocument.TERMS_OF_SERVICE)
    }

    private fun onPrivacyClicked(view: View) {
        WebViewActivity.start(this, LegalDocument.PRIVACY_POLICY)
    }

    private fun setupDefaultLayout(savedInstanceState: Bundle?) {
        setContentView(LayoutIds.splashDefault)
        if (viewSettings.showTopUser()) {
            // The carousel reuses the same logo, title, photo and subtitle views that bindButtons
            // styles.
            carouselController = UserCardCycler(this, logoImage, titleText, photoImage, subtitleText)
        }
        bindButtons(logoImage, titleText, facebookButton, googleButton, loginButton, registerButton, termsText, privacyPolicyText)
    }

    private fun setupImageLayout(savedInstanceState: Bundle?) {
        setContentView(LayoutIds.splashImage)
        if (viewSettings.showTopUser()) {
            carouselController = UserCardCycler(this, logoImageView, titleLabel, networkImage, descriptionText)
        }
        // Unlike the carousel, the crossfader does not depend on showTopUser. It is always built
        // for this layout.
        backgroundCrossfader = BackgroundCrossfader(this, leftImage, rightImage)
        bindButtons(logoImageView, titleLabel, facebookImageButton, googleImageButton, loginImageButton, registerImageButton, termsImageText, privacyPolicyTextView)
    }

    private fun setupOldLayout(savedInstanceState: Bundle?) {
        setContentView(LayoutIds.splashOld)
        if (viewSettings.showTopUser()) {
            carouselController = ImagePairSlideshow(this, topUserLayout, bottomLayout)
        }
        // The email button serves as the login view. oldLinkText acts as the terms link and
        // oldSubtitleText as the privacy link.
        bindButtons(headerImage, oldTitleText, facebookLoginButton, googleLoginButton, emailLoginButton, null, oldLinkText, oldSubtitleText)
        femaleButton.setOnClickListener { onFemaleClicked(it) }
        maleButton.setOnClickListener { onMaleClicked(it) }
    }

    /**
     * Each gender button opens registration with a new User whose gender is already set. That User
     * reaches RegisterFragment or RegisterActivity, but never LoginActivity.
     */
    private fun onMaleClicked(view: View) {
        val user = User()
        user.gender = Gender.MALE
        openAuthScreen(true, user)
    }

    private fun onFemaleClicked(view: View) {
        val user = User()
        user.gender = Gender.FEMALE
        openAuthScreen(true, user)
    }

    /**
     * The carousel runs only in DEFAULT and is paused while loading or showing the fragment.
     */
    private fun applyDefaultStatus(status: SplashStatus) {
        loadingProgress.visibility = if (status == SplashStatus.LOADING) View.VISIBLE else View.GONE
        if (status == SplashStatus.DEFAULT) carouselController?.resume() else carouselController?.pause()
        val lp = logoImage.layoutParams as ConstraintLayout.LayoutParams
        // A bias of 0.0 places the logo at the top in FRAGMENT and 0.3 places it lower otherwise.
        // Reassigning layoutParams on the next line is what makes the view lay out with the new
        // bias.
        lp.verticalBias = if (status == SplashStatus.FRAGMENT) 0.0f else 0.3f
        logoImage.layoutParams = lp
        logoImage.visibility = if (status == SplashStatus.DEFAULT) View.VISIBLE else View.GONE
        fragmentContainer.visibility = if (status == SplashStatus.FRAGMENT) View.VISIBLE else View.GONE
        buttonsLayout.visibility = if (status == SplashStatus.FRAGMENT) View.GONE else View.VISIBLE
        // The target alpha follows the visibility set just above: 1.0 in DEFAULT and LOADING, 0.0
        // in FRAGMENT, with a 100 ms start delay.
        buttonsLayout.animate().alpha(if (buttonsLayout.visibility != View.GONE) 1.0f else 0.0f).setStartDelay(100L).start()
    }

    /**
     * Same steps as applyDefaultStatus, using the image layout's views and imageContainer as the
     * form host.
     */
    private fun applyImageStatus(status: SplashStatus) {
        progressIndicator.visibility = if (status == SplashStatus.LOADING) View.VISIBLE else View.GONE
        if (status == SplashStatus.DEFAULT) carouselController?.resume() else carouselController?.pause()
        val lp = logoImageView.layoutParams as ConstraintLayout.LayoutParams
        lp.verticalBias = if (status == SplashStatus.FRAGMENT) 0.0f else 0.3f
        logoImageView.layoutParams = lp
        logoImageView.visibility = if (status == SplashStatus.DEFAULT) View.VISIBLE else View.GONE
        imageContainer.visibility = if (status == SplashStatus.FRAGMENT) View.VISIBLE else View.GONE
        imageButtonsLayout.visibility = if (status == SplashStatus.FRAGMENT) View.GONE else View.VISIBLE
        imageButtonsLayout.animate().alpha(if (imageButtonsLayout.visibility != View.GONE) 1.0f else 0.0f).setStartDelay(100L).start()
    }

    /**
     * The old layout only separates loading from not loading, so FRAGMENT looks the same as
     * DEFAULT here. openAuthScreen never embeds a fragment for the old layout.
     */
    private fun applyOldStatus(loading: Boolean) {
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        progressContainer.visibility = if (!loading) View.VISIBLE else View.GONE
    }

    /**
     * Picks the first path that applies. An in-place fragment needs isRegisterFragment and a
     * non-old layout. Otherwise the register dialog is used if enabled. Otherwise LoginActivity
     * opens for login or RegisterActivity for register. For example, with isRegisterFragment on
     * and the image layout, the form goes into imageContainer.
     */
    private fun openAuthScreen(isRegister: Boolean, user: User = User()) {
        val registerFragmentEnabled = viewSettings.isRegisterFragment()
        // The last argument passed to configure is true only for a clear style that is not dark.
        if (registerFragmentEnabled && !viewSettings.isOldSplash()) {
            registerFragment = RegisterFragment()
            registerFragment!!.configure(
                object : RegisterListener {
                    override fun onAuthenticated(user: User) {
                        navigateToMain(user)
                    }
                }, isRegister, user, !viewSettings.isDarkStyle() && viewSettings.isStyleClear()
            )
            val transaction = supportFragmentManager.beginTransaction()
            // The container chosen must match the one applyImageStatus or applyDefaultStatus shows
            // for FRAGMENT, or the form would sit in a hidden view.
            val id = if (viewSettings.isImageSplash()) imageContainer.id else fragmentContainer.id
            transaction.replace(id, registerFragment!!)
            transaction.commit()
            // Set after commit. FRAGMENT shows the container, hides the buttons and makes onStart
            // skip reloading.
            setStatus(SplashStatus.FRAGMENT)
        } else if (viewSettings.isRegisterDialog()) {
            registerFragment = RegisterFragment()
            registerFragment!!.configure(object : RegisterListener {
                override fun onAuthenticated(user: User) {
                    // Dismisses the dialog and drops the reference before navigating, so a later
                    // auth does not act on a closed dialog.
                    if (registerDialog != null) {
                        registerDialog!!.dismiss()
                        registerDialog = null
                    }
                    navigateToMain(user)
                }
            }, isRegister, user, !viewSettings.isDarkStyle(), true)
            registerDialog = ContainerDialogFragment(registerFragment!!)
            registerDialog!!.show(supportFragmentManager, "dialog")
        } else if (!isRegister) {
            startActivity(Intent(this, LoginActivity::class.java))
        } else {
            RegisterActivity.start(this, user)
        }
    }

    private fun updateSocialButtons(settings: ViewSettings) {
        // Old takes precedence over image, the same order as in onCreate and setStatus. For
        // example, when both flags are set, the old layout's buttons are the ones toggled.
        val facebookView = if (settings.isOldSplash()) facebookLoginButton else if (settings.isImageSplash()) facebookImageButton else facebookButton
        val googleView = if (settings.isOldSplash()) googleLoginButton else if (settings.isImageSplash()) googleImageButton else googleButton
        facebookView.visibility = if (settings.showFacebook(this)) View.VISIBLE else View.GONE
        googleView.visibility = if (settings.showGoogleLogin(this)) View.VISIBLE else View.GONE
    }

    /**
     * Repeated statuses are ignored. For example, LOADING followed by LOADING runs nothing, while
     * LOADING followed by DEFAULT on the old layout calls applyOldStatus(false).
     */
    fun setStatus(status: SplashStatus) {
        if (status != this.status) {
            this.status = status
            if (viewSettings.isOldSplash()) {
                applyOldStatus(status == SplashStatus.LOADING)
            } else if (viewSettings.isImageSplash()) {
                applyImageStatus(status)
            } else {
                applyDefaultStatus(status)
            }
        }
    }

    protected fun loadCurrentUser() {
        UserRepository(this).loadCurrentUser(object : ResultCallback<User>() {
            override fun onStart() {
                // The callback's onStart returns the screen to DEFAULT. A user delivered to
                // onFirstResult leaves the splash through navigateToMain.
                setStatus(SplashStatus.DEFAULT)
            }

            override fun onFirstResult(data: User) {
                navigateToMain(data)
            }
        }, true)
    }

    /**
     * This runs on every onStart that finds no register fragment shown in place. Loading is
     * shown, then the push id is requested, then the client is loaded, then the current user is
     * loaded once the client succeeds.
     */
    protected fun loadClientData() {
        // Loading is shown before any request starts. The push id request then runs alongside the
        // client load, and neither waits for the other.
        setStatus(SplashStatus.LOADING)
        registerPushToken()
        clientManager.loadClient(object : ResultCallback<Client>() {
            override fun onStart() {
                setStatus(SplashStatus.DEFAULT)
            }

            override fun onErrors(codes: List<Int>) {
                // Error dialogs are skipped while the activity is finishing, so no dialog is
                // attached to a window that is closing.
                if (!isFinishing()) {
                    DialogUtils.showErrorDialog(this@SplashActivity)
                }
            }

            override fun onException(exception: Exception?) {
                if (!isFinishing()) {
                    DialogUtils.showExceptionDialog(this@SplashActivity, exception)
                }
            }

            override fun onFirstResult(data: Client) {
                // The user load starts only once a client result arrives. Errors and exceptions
                // stop the chain at a dialog.
                loadCurrentUser()
            }
        })
    }

    protected fun startSocialLogin(type: ConnectType, silent: Boolean = false) {
        // Returns at once while an interactive login runs. For example, a second Facebook tap
        // before the callback fires changes nothing.
        if (loginInProgress) return
        setStatus(SplashStatus.LOADING)
        val callback = object : ResultCallback<User>() {
            override fun onStart() {
                // Both callback paths clear the flag, so the buttons work again after the attempt
                // ends.
                loginInProgress = false
                setStatus(SplashStatus.DEFAULT)
            }

            override fun onFirstResult(data: User) {
                loginInProgress = false
                navigateToMain(data)
            }
        }
        if (silent) {
            // The silent path always uses startGoogleSignIn whatever type is passed, and it leaves
            // loginInProgress false, so a user tap can still start a login.
            startGoogleSignIn(callback)
        } else {
            // The flag is set before connect, so any tap that arrives while the connection starts
            // is rejected.
            loginInProgress = true
            connect(type, callback)
        }
    }

    protected fun registerPushToken() {
        ConnectionUtils.requestId(this, object : ConnectionUtils.Listener {
            // A failed id request is ignored. On success the id is forwarded whether or not
            // changed is true.
            override fun onFailure() {}
            override fun onSuccess(id: String, changed: Boolean) {
                clientManager.updateDeviceId(id)
            }
        })
    }

    override fun onBackPressed() {
        // Back from the in-place form drops the fragment reference and returns to DEFAULT. The
        // fragment transaction is not reversed here, so hiding the container is what takes the
        // form off screen.
        if (status == SplashStatus.FRAGMENT) {
            registerFragment = null
            setStatus(SplashStatus.DEFAULT)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is added, so this comes before
        // super and before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        // Created before the layout and before the silent sign-in, since later steps rely on it.
        clientManager = SplashLoader(this)
        if (viewSettings.isOldSplash()) {
            setupOldLayout(savedInstanceState)
        } else if (viewSettings.isImageSplash()) {
            setupImageLayout(savedInstanceState)
        } else {
            setupDefaultLayout(savedInstanceState)
        }
        val intent = getIntent()
        // The silent Google sign-in is skipped only when the intent carries isLogout=true, or when
        // Google login is hidden. For example, an activity relaunched after logout with that extra
        // shows the buttons without signing in again.
        if ((intent == null || !intent.getBooleanExtra("isLogout", false)) && viewSettings.showGoogleLogin(this)) {
            startSocialLogin(ConnectType.GOOGLE, true)
        }
    }

    override fun onPause() {
        super.onPause()
        // Animations stop while the screen is not in the foreground and restart in onResume.
        carouselController?.pause()
        backgroundCrossfader?.stop()
    }

    override fun onResume() {
        super.onResume()
        carouselController?.resume()
        backgroundCrossfader?.start()
    }

    /**
     * When the silent sign-in from onCreate has already set LOADING, loadClientData's own
     * setStatus(LOADING) finds no change and does nothing.
     */
    override fun onStart() {
        super.onStart()
        // A register form shown in place stays as it was left.
        if (status != SplashStatus.FRAGMENT) loadClientData()
    }
}
