/*
 * Runs the screen where the signed-in user edits account details and up to five photos, saving
 * each part through its own repository call. onCreate binds the views and photo slots, then loads
 * the current user asynchronously; only when it arrives are the fields filled, the photo helper
 * created and the text watchers attached. Any edit sets infoChanged or imagesChanged, and each
 * change of those flags rebuilds the options menu, so the save item appears only when something
 * changed and nothing is saving. saveChanges validates and sends both parts, and the callbacks
 * clear the flags. Back with pending changes offers a dialog whose save choice leaves the screen
 * once both parts are saved.
 */
package com.alvira.datingapp.views

import web.LegalDocument
import app.repo.ResultCallback
import app.repo.UserRepository
import app.dialogs.DateFormatter
import app.dialogs.DateFormatType
import app.dialogs.DialogUtils
import app.resids.Drawable2
import app.resids.LayoutIds
import app.resids.MenuIds
import app.resids.StringIds2
import app.resids.ViewIds
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import com.alvira.datingapp.network.response.ErrorCodes
import com.alvira.datingapp.storage.model.Profile
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.widgets.NetworkImage
import com.canhub.cropper.CropImageContract
import com.google.android.material.textfield.TextInputLayout
import app.cards.AboutMeSection
import app.cards.ProfileUpdateListener
import app.cards.RegistrationValidator
import app.cards.UserImageHelper
import app.picker.PickerHelper

class ProfileEditActivity : BasicActivity() {
    /**
     * True while a save request for that part is in flight; it blocks a second submit and makes
     * the menu show the progress bar instead of the save item.
     */
    private var infoSaving = false
    private var imagesSaving = false
    /**
     * Set only through setInfoChanged and setImagesChanged, so the menu is rebuilt whenever either
     * flips.
     */
    private var infoChanged = false
    private var imagesChanged = false
    /**
     * Assigned only when loadCurrentUser delivers, so refreshFields and saveChanges must not run
     * before that or the lateinit access throws.
     */
    private lateinit var currentUser: User

    /**
     * Null until the user loads, hence the safe calls: a photo-slot tap or permission result
     * before then does nothing.
     */
    private var photoHelper: UserImageHelper? = null
    private lateinit var aboutMeHelper: AboutMeSection
    private var profileRepository = UserRepository(this)
    private val photoSlots = HashMap<Int, NetworkImage>()

    /**
     * Registered as a field initializer because activity-result launchers must exist before the
     * activity starts; a failed or cancelled crop is ignored.
     */
    private val cropLauncher = registerForActivityResult(
        CropImageContract(),
        ActivityResultCallback {result ->
            if (result.isSuccessful) {
                photoHelper?.setImageUri(result.uriContent)
            }
        }
    )



    /**
     * Gives a slot its placeholder, routes its tap to onPhotoSlotClicked with its own index and
     * records it in photoSlots.
     */
    private fun bindPhotoSlot(image: NetworkImage, index: Int) {
        image.setPlaceholderResource(Drawable2.photoPlaceholder)
        image.setOnClickListener { onPhotoSlotClicked(index) }
        photoSlots[index] = image
    }

    /**
     * Each view is looked up on first access, so none of these may be touched before
     * setContentView in onCreate.
     */
    private val aboutMeInput by lazy { findViewById<AppCompatEditText>(ViewIds.aboutMeInput) }
    private val aboutMeContainer by lazy { findViewById<View>(ViewIds.aboutMeContainer) }
    private val birthdayInput by lazy { findViewById<AppCompatEditText>(ViewIds.birthdayInput) }
    private val birthdayLayout by lazy { findViewById<TextInputLayout>(ViewIds.birthdayLayout) }
    private val emailInput by lazy { findViewById<AppCompatEditText>(ViewIds.emailInput) }
    private val emailLayout by lazy { findViewById<TextInputLayout>(ViewIds.emailLayout) }
    private val forgotPasswordLink by lazy { findViewById<TextView>(ViewIds.forgotPasswordLink)}
    private val photoSlot0 by lazy { findViewById<NetworkImage>(ViewIds.photoSlot0) }
    private val photoSlot1 by lazy { findViewById<NetworkImage>(ViewIds.photoSlot1) }
    private val photoSlot2 by lazy { findViewById<NetworkImage>(ViewIds.photoSlot2) }
    private val photoSlot3 by lazy { findViewById<NetworkImage>(ViewIds.photoSlot3) }
    private val photoSlot4 by lazy { findViewById<NetworkImage>(ViewIds.photoSlot4) }
    private val progressBar by lazy { findViewById<ProgressBar>(ViewIds.progressBar) }
    private val usernameInput by lazy { findViewById<AppCompatEditText>(ViewIds.usernameInput) }
    private val usernameLayout by lazy { findViewById<TextInputLayout>(ViewIds.usernameLayout) }
    private val passwordInput by lazy { findViewById<AppCompatEditText>(ViewIds.passwordInput) }
    private val passwordLayout by lazy { findViewById<TextInputLayout>(ViewIds.passwordLayout) }
    private val newPasswordInput by lazy { findViewById<AppCompatEditText>(ViewIds.newPasswordInput) }
    private val newPasswordLayout by lazy { findViewById<TextInputLayout>(ViewIds.newPasswordLayout) }
    private val toolbar by lazy { findViewById<Toolbar>(ViewIds.toolbar) }


    /**
     * The toolbar Up arrow goes through onBackPressed so the unsaved-changes dialog also guards
     * it.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.profileEdit)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        toolbar.setOnMenuItemClickListener { item: MenuItem -> handleMenuItem(item) }
        // Any profile update reported by the about-me section marks the info as changed.
        aboutMeHelper = AboutMeSection(this, aboutMeContainer, true, object : ProfileUpdateListener {
            override fun onProfileUpdated(profile: Profile) {
                setInfoChanged(true)
            }
        } )
        // Everything that needs the user is wired inside this callback, so until it fires the
        // fields are empty and the photo helper is null.
        profileRepository.loadCurrentUser(object : ResultCallback<User>() {
            override fun onReceive(data: User) {
                currentUser =data
                // Fields are filled before the watchers below are attached, so the initial setText
                // calls do not mark the info as changed.
                refreshFields()
                photoHelper = UserImageHelper(this@ProfileEditActivity, object : PhotoActionListener() {
                    override fun onImageCountChanged(count: Int) {}
                    // The argument is ignored (onImageChanged passes null); the screen re-renders
                    // from currentUser.
                    override fun onUserChanged(user: User?) {
                        this@ProfileEditActivity.onUserChanged(currentUser)
                    }
                    override fun onImagesChanged() {
                        setImagesChanged(true)
                    }
                })
                photoHelper?.setCropLauncher(cropLauncher)
                photoHelper?.setUser(currentUser)

                // The isFinishing check keeps the date picker from opening on an activity that is
                // closing.
                birthdayInput.setOnClickListener { v: View? ->
                    if (!isFinishing) {
                        DialogUtils.showDatePicker(
                            this@ProfileEditActivity,
                            birthdayInput.getText().toString(),
                            BirthdayPickListener(this@ProfileEditActivity)
                        )
                    }
                }
                // From here on, typing in any of these four fields marks the info as changed;
                // birthday has no watcher and is flagged by BirthdayPickListener instead.
                emailInput.addTextChangedListener(EmailWatcher(this@ProfileEditActivity))
                usernameInput.addTextChangedListener(UsernameWatcher(this@ProfileEditActivity))
                aboutMeInput.addTextChangedListener(AboutMeWatcher(this@ProfileEditActivity))
                newPasswordInput.addTextChangedListener(NewPasswordWatcher(this@ProfileEditActivity))
            }

        })
        forgotPasswordLink.setPaintFlags(forgotPasswordLink.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)
        forgotPasswordLink.setOnClickListener { onForgotPasswordClicked(it) }

        // Slots are bound right away, before the user loads, so they show placeholders meanwhile.
        bindPhotoSlot(photoSlot0, 0)
        bindPhotoSlot(photoSlot1, 1)
        bindPhotoSlot(photoSlot2, 2)
        bindPhotoSlot(photoSlot3, 3)
        bindPhotoSlot(photoSlot4, 4)
    }


    /**
     * Replaces the shown user and re-renders; because refreshFields only sets text that differs, a
     * re-render after a save does not itself mark the info as changed.
     */
    override fun onUserChanged(user: User) {
        currentUser = user
        refreshFields()
    }



    /**
     * Rebuilt after every invalidateOptionsMenu. For example, with infoChanged true and nothing
     * saving, the save item shows and the progress bar is hidden; once saveChanges sets
     * infoSaving, the menu is empty and the bar is visible.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if ((imagesChanged || infoChanged) && !infoSaving && !imagesSaving) {
            menuInflater.inflate(MenuIds.profileEdit, menu)
        }
        progressBar.visibility = if (infoSaving || imagesSaving) View.VISIBLE else View.GONE
        return true
    }

    private fun onPhotoSlotClicked(i: Int) {
        photoHelper?.selectImageSlot(i)
    }

    /**
     * Slot 0 binds from the user itself; slots 1 to 4 take images[i] or an empty URL. With three
     * images, slots 1 and 2 get images[1] and images[2], and slots 3 and 4 get "".
     */
    private fun refreshPhotos() {
        photoSlot0.bindUser(currentUser)
        val images = currentUser.images
        photoSlot1.setImageUrl(if (images.size > 1) images[1] else "")
        photoSlot2.setImageUrl(if (images.size > 2) images[2] else "")
        photoSlot3.setImageUrl(if (images.size > 3) images[3] else "")
        photoSlot4.setImageUrl(if (images.size > 4) images[4] else "")
    }

    private fun handleMenuItem(item: MenuItem): Boolean {
        if (item.itemId== ViewIds.saveItem) {
            saveChanges()
            return true
        }
        return false
    }

    /**
     * Rebuilds the menu only on an actual change, so repeated keystrokes do not rebuild it each
     * time.
     */
    private fun setInfoChanged(changed: Boolean) {
        if (infoChanged != changed) {
            this.infoChanged = changed
            invalidateOptionsMenu()
        }
    }

    private fun setImagesChanged(changed: Boolean) {
        if (imagesChanged != changed) {
            this.imagesChanged = changed
            invalidateOptionsMenu()
        }
    }

    /**
     * Each text is set only when it differs, because setText fires the watchers and would mark the
     * info as changed. A null aboutMe compares equal to an empty field.
     */
    private fun refreshFields() {
        val currentUsername = usernameInput.getText().toString()
        if (currentUsername != currentUser.username) {
            usernameInput.setText(currentUser.username)
        }
        val currentEmail = emailInput.getText().toString()
        if (currentEmail != currentUser.email) {
            emailInput.setText(currentUser.email)
        }
        val currentAboutMe = aboutMeInput.getText().toString()
        val aboutMe = currentUser.profile.aboutMe
        if (currentAboutMe != (aboutMe ?: "")) {
            aboutMeInput.setText(currentUser.profile.aboutMe)
        }
        // The birthday is converted from the backend date format to the short display format; an
        // empty birthday stays "".
        var birthday = ""
        if (!TextUtils.isEmpty(currentUser.birthday)) {
            birthday =
                DateFormatter.convertDate(this, currentUser.birthday!!, DateFormatType.BACKEND_DATE, DateFormatType.FRONTEND_DATE_SHORT)
        }
        birthdayInput.setText(birthday)
        // The forgot-password link and the current-password field appear only for accounts that
        // have a password.
        forgotPasswordLink.visibility =
            if (currentUser.hasPassword) View.VISIBLE else View.GONE
        passwordLayout.visibility = if (currentUser.hasPassword) View.VISIBLE else View.GONE
        aboutMeHelper.bind(currentUser, true)
        refreshPhotos()
    }

    /**
     * single is true only from the back dialog's save choice; each part's success then leaves the
     * screen once the other part has no pending change.
     */
    private fun saveChanges(single: Boolean = false) {
        if (infoChanged && !infoSaving) {
            // A new password without the current one, on an account that has one, stops here; the
            // return also skips the image save below.
            if (!TextUtils.isEmpty(newPasswordInput.getText())
                && TextUtils.isEmpty(passwordInput.getText()) && currentUser.hasPassword
            ) {
                passwordLayout.setError(getString(StringIds2.wrongPassword))
                return
            }
            passwordLayout.setError(null)

            RegistrationValidator.clearErrors(
                usernameLayout,
                emailLayout,
                birthdayLayout,
                newPasswordLayout)

            // Form values are copied into currentUser before validation, so a failed validation
            // still leaves currentUser holding the edited values.
            currentUser.username = usernameInput.getText().toString()
            currentUser.email = emailInput.getText().toString()
            // The birthday is converted back from the short display format to the backend format.
            currentUser.birthday = DateFormatter.convertDate(
                this,
                birthdayInput.getText().toString(),
                DateFormatType.FRONTEND_DATE_SHORT,
                DateFormatType.BACKEND_DATE)
            currentUser.profile.aboutMe = aboutMeInput.getText().toString()
            currentUser.newPassword = newPasswordInput.getText().toString()
            currentUser.password =passwordInput.getText().toString()

            val errors= RegistrationValidator.validateRegistration(
                currentUser.email,
                currentUser.birthday,
                currentUser.username,
                currentUser.newPassword, false)


            // Only an empty error list sends the request; otherwise the errors are shown on the
            // form and infoSaving stays false.
            if (errors.size <= 0) {
                infoSaving = true
                profileRepository.saveUser(currentUser, object : ResultCallback<User>() {
                    override fun onReceive(data: User) {
                        infoSaving = false
                        // infoSaving is cleared first, so the menu rebuilt by setInfoChanged drops
                        // the progress bar.
                        setInfoChanged(false)
                        // When the images also changed, the image callback does the navigation
                        // instead, after its own save.
                        if (single && !imagesChanged) {
                            onBackPressed()
                        }
                    }

                    // A login or password error goes to the password field; otherwise the form
                    // tries to map the codes, and when showFormErrors returns false a generic
                    // error dialog is shown.
                    override fun onErrors(errors: List<Int>) {
                        infoSaving = false
                        if (errors.contains(ErrorCodes.LOGIN_INVALID.getErrorNumber()) || errors.contains(
                                ErrorCodes.PASSWORD_INVALID.getErrorNumber()
                            )
                        ) {
                            passwordLayout.setError(getString(StringIds2.wrongPassword))
                        } else if (!RegistrationValidator.showFormErrors(
                                this@ProfileEditActivity,
                                usernameLayout,
                                emailLayout,
                                birthdayLayout,
                                newPasswordLayout,
                                errors
                            )
                        ) {
                            if (!isFinishing) {
                                DialogUtils.showErrorDialog(this@ProfileEditActivity)
                            }
                        }
                        invalidateOptionsMenu()
                    }

                    // The flag is cleared and the menu rebuilt so the save item comes back for a
                    // retry.
                    override fun onException(e: Exception?) {
                        super.onException(e)
                        infoSaving = false
                        invalidateOptionsMenu()
                        if (!isFinishing) {
                            DialogUtils.showExceptionDialog(this@ProfileEditActivity, e)
                        }
                    }
                })
            } else {
                RegistrationValidator.showFormErrors(
                    this,
                    usernameLayout,
                    emailLayout,
                    birthdayLayout,
                    newPasswordLayout,
                    errors
                )
            }
        }

        // Images are saved independently, even when the info part failed validation in this same
        // call.
        if (imagesChanged && !imagesSaving) {
            imagesSaving = true
            profileRepository.saveImages(currentUser.images, object : ResultCallback<List<String>>() {
                override fun onReceive(data: List<String>) {
                    imagesSaving = false
                    setImagesChanged(false)
                    // Mirrors the info callback: when both parts changed, whichever finishes
                    // second leaves the screen.
                    if (single && !infoChanged) {
                        onBackPressed()
                    }
                }

                // imagesChanged stays true, so the save item returns for another try.
                override fun onErrors(errors: List<Int>) {
                    imagesSaving = false
                    invalidateOptionsMenu()
                    if (!isFinishing) {
                        DialogUtils.showErrorDialog(this@ProfileEditActivity)
                    }
                }

                override fun onException(e: Exception?) {
                    imagesSaving = false
                    invalidateOptionsMenu()
                    if (!isFinishing) {
                        DialogUtils.showExceptionDialog(this@ProfileEditActivity, e)
                    }
                }
            })
        }
        //Hide the save item and show the progress bar while saving
        if (infoSaving || imagesSaving) {
            invalidateOptionsMenu()
        }
    }

    /**
     * Opens the forgot-password page in the in-app web view.
     */
    private fun onForgotPasswordClicked(v: View) {
        WebViewActivity.startForLink(this, LegalDocument.FORGET_PASSWORD)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarded so the helper can continue a camera or gallery request once permission is
        // granted.
        if (photoHelper != null) {
            photoHelper!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * If the photo helper is still null, results for these codes are dropped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request codes the photo helper starts its own activities with
        if (requestCode == PickerHelper.CAMERA_REQUEST || requestCode == PickerHelper.GALLERY_REQUEST) {
            photoHelper?.onActivityResult(requestCode, resultCode, data)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Without changes this is a normal back. With changes, the dialog's save choice runs
     * saveChanges(true), and its other choice calls super.onBackPressed, which leaves without
     * saving. Any exception is logged instead of crashing.
     */
    override fun onBackPressed() {
        try {
            if (!infoChanged && !imagesChanged) {
                super.onBackPressed()
            } else if (!isFinishing) {
                DialogUtils.showSaveChangesDialog(
                    this,
                    DialogInterface.OnClickListener {
                            dialog: DialogInterface?, which: Int ->
                        saveChanges(true) },
                    DialogInterface.OnClickListener {
                            dialog: DialogInterface?, which: Int ->
                        super.onBackPressed() })
            }
        } catch (e: Exception) {
            Log.e("ProfileEdit SaveDialog", "Cannot go back: $e")
        }
    }

    /** The hooks on UserImageHelper: a changed image changes the user shown and leaves images to save. */
    private abstract class PhotoActionListener : UserImageHelper.ImageChangeListener {
        abstract fun onImageCountChanged(count: Int)
        abstract fun onUserChanged(user: User?)
        abstract fun onImagesChanged()

        /**
         * The selected index is unused; every image change re-renders the user and marks images as
         * unsaved.
         */
        override fun onImageChanged(selectedIndex: Int) {
            onUserChanged(null)
            onImagesChanged()
        }
    }

    /** Any edit of its field leaves the info to save. */
    private open class InfoWatcher(private val activity: ProfileEditActivity) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        /**
         * Runs after every edit, including programmatic setText, which is why refreshFields skips
         * unchanged text.
         */
        override fun afterTextChanged(s: Editable?) {
            activity.setInfoChanged(true)
        }
    }

    /**
     * These four add nothing to InfoWatcher; they differ only by type.
     */
    private class EmailWatcher(activity: ProfileEditActivity) : InfoWatcher(activity)
    private class UsernameWatcher(activity: ProfileEditActivity) : InfoWatcher(activity)
    private class AboutMeWatcher(activity: ProfileEditActivity) : InfoWatcher(activity)
    private class NewPasswordWatcher(activity: ProfileEditActivity) : InfoWatcher(activity)

    /** The picked date goes into the field, in the short format it is shown in. */
    private class BirthdayPickListener(private val activity: ProfileEditActivity) : DialogUtils.DialogFactory.DatePickListener {
        override fun onDateChosen(date: String) {
            // The birthday field has no text watcher, so the change flag is set here explicitly.
            activity.birthdayInput.setText(date)
            activity.setInfoChanged(true)
        }
    }
}
