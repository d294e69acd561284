/*
 * Tests the profile screens against a BackendServer started once for the class. Most tests seed
 * accounts with unique emails, sign in as Ben, and pick one of four profile designs by setting the
 * server's profile view setting and reloading it. open builds the activity that
 * BaseProfileActivity.startProfile chose, and the tests then drive the screen while checking
 * results against the backend through fresh requests (me, stateOnBackend). idleUntil is the one
 * wait used throughout; it advances the main looper's clock in 10 ms steps so delayed posts and
 * network callbacks land. Covered are liking, the result handed back to the opener, the edit form
 * and its validation, about-me dialogs, photo picking, cropping and the camera, the special offer,
 * coins, and the header fade.
 */
package com.alvira.datingapp.views

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.cards.BonusManager
import app.core.App
import app.fragments.ProfileFragment
import app.permissions.Permission
import app.repo.RelationRepository
import app.repo.ResultCallback
import app.repo.SplashLoader
import app.repo.UserRepository
import backend.BackendServer
import com.alvira.datingapp.R
import com.alvira.datingapp.login
import com.alvira.datingapp.storage.model.BonusInfo
import com.alvira.datingapp.storage.model.PurchasePack
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.RelationState
import android.graphics.Bitmap
import com.canhub.cropper.BitmapUtils
import com.canhub.cropper.CropImageActivity
import com.canhub.cropper.CropImageView
import com.google.android.material.textfield.TextInputLayout
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProfileScreensTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The index into this list is the profile view setting's value, so design 0 is ProfileActivity
     * and design 3 is ProfileActivity4.
     */
    private val designs = listOf(ProfileActivity::class.java, ProfileActivity2::class.java, ProfileActivity3::class.java, ProfileActivity4::class.java)

    /**
     * Returns at once if the condition already holds; otherwise it fails with "timed out waiting
     * for <what>" after 10 seconds.
     */
    private fun idleUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // The clock moves too, for posted frames and delays
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // The real sleep gives background threads time to deliver responses between clock
            // steps.
            Thread.sleep(10)
        }
    }

    /**
     * Passes idleUntil as the wait so the shared login helper polls the same way as the tests
     * here.
     */
    private fun login(email: String, password: String) = login(context, email, password, ::idleUntil)

    /** Seeds Tess, signs in a new account and returns Tess as a bare id (her profile comes from the backend). */
    private fun signIn(): User {
        // The nanoTime suffix keeps both seeded emails unique, since accounts stay on the shared
        // server across tests.
        val n = System.nanoTime()
        val tess = server.seed("t$n@example.com", "secret3", "Tess", 1, "1995-03-03", "Berlin")
        server.seed("u$n@example.com", "secret2", "Ben", 2, "1990-01-02", "Berlin")
        // The signed-in account is always Ben, which is why several tests expect "Ben" as the own
        // username.
        login("u$n@example.com", "secret2")
        // Only the id is set; the profile screen must load the rest from the backend.
        return User().apply { id = tess }
    }

    private fun useDesign(design: Int) {
        server.viewSettings.addProperty("profile", design)
        SplashLoader(context).load()
        // Waits until App maps the new setting to the expected activity class, so a stale setting
        // from the previous test is not used.
        idleUntil("view settings") { App.from(context).viewSettings.getProfileActivity() == designs[design] }
    }

    /** Opens the profile (the own one for null) from an activity, as the screens do. */
    private fun open(user: User?): BaseProfileActivity {
        // A plain Activity serves as the opener, so only startProfile decides which screen is
        // started.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        BaseProfileActivity.startProfile(host, App.from(context).viewSettings, user)
        val started = shadowOf(host).nextStartedActivityForResult
        // Request code 5 is the code the openers expect the profile result under.
        assertEquals(5, started.requestCode)
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(started.intent.component!!.className) as Class<BaseProfileActivity>
        return Robolectric.buildActivity(type, started.intent).setup().get()
    }

    private fun stateOnBackend(userId: String): RelationState {
        var state: RelationState? = null
        // Each call sends a new request, so inside idleUntil the backend's relation is read again
        // on every poll.
        RelationRepository(context).loadProfile(userId, object : ResultCallback<User>() {
            override fun onReceive(result: User) { state = result.relation }
        })
        idleUntil("profile") { state != null }
        return state!!
    }

    private fun me(): User {
        var user: User? = null
        // Fetches the own user from the backend instead of the cached one, so saved edits are
        // checked where they landed.
        UserRepository(context).fetchCurrentUser(object : ResultCallback<User>() {
            override fun onReceive(result: User) { user = result }
        })
        idleUntil("own user") { user != null }
        return user!!
    }

    private fun likeInDesign(design: Int, usernameId: Int, likeId: Int) {
        val tess = signIn()
        useDesign(design)
        val a = open(tess)
        assertEquals(designs[design], a.javaClass)
        // The username only shows after the backend answers, since the passed user carries just an
        // id.
        idleUntil("profile from the backend") { a.findViewById<TextView>(usernameId).text.toString() == "Tess" }
        assertTrue(a.findViewById<View>(likeId).isShown)
        a.findViewById<View>(likeId).performClick()
        // A like may come back as MATCH if the other side already liked, so both states pass.
        idleUntil("like on the backend") { stateOnBackend(tess.id) in setOf(RelationState.LIKE, RelationState.MATCH) }
    }

    @Test
    fun firstDesignLikesASeededProfile() = likeInDesign(0, R.id.profileUsername, R.id.profileLike)

    @Test
    fun secondDesignLikesASeededProfile() = likeInDesign(1, R.id.username_text, R.id.like_button)

    @Test
    fun thirdDesignLikesASeededProfile() = likeInDesign(2, R.id.usernameText, R.id.relationFab)

    @Test
    fun fourthDesignLikesASeededProfile() = likeInDesign(3, R.id.username_text, R.id.like_fab)

    @Test
    fun backFromAProfileHandsItsIdAndStateToTheOpener() {
        val tess = signIn()
        useDesign(0)
        val a = open(tess)
        idleUntil("profile from the backend") { a.findViewById<TextView>(R.id.profileUsername).text.toString() == "Tess" }
        a.findViewById<View>(R.id.profileLike).performClick()
        // The result is set right after the click, so it carries the LIKE state before the backend
        // confirms.
        a.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(tess.id, shadowOf(a).resultIntent.getStringExtra("userId"))
        assertEquals(RelationState.LIKE.toString(), shadowOf(a).resultIntent.getStringExtra("state"))
    }

    private fun openEdit(): ProfileEditActivity {
        val name = App.from(context).getUser()!!.username
        val a = Robolectric.buildActivity(ProfileEditActivity::class.java).setup().get()
        // The form counts as ready once the username field shows the current user's name.
        idleUntil("form filled") { a.findViewById<EditText>(R.id.usernameInput).text.toString() == name }
        return a
    }

    private fun save(a: Activity) {
        val menu = a.findViewById<Toolbar>(R.id.toolbar).menu
        // The save item may be added to the toolbar menu later, so its presence is awaited before
        // it is triggered.
        idleUntil("save item") { menu.findItem(R.id.saveItem) != null }
        menu.performIdentifierAction(R.id.saveItem, 0)
    }

    @Test
    fun editChangesUsernameAndAboutMe() {
        signIn()
        val a = openEdit()
        val name = "Bea" + System.nanoTime()
        a.findViewById<EditText>(R.id.usernameInput).setText(name)
        a.findViewById<EditText>(R.id.aboutMeInput).setText("Likes long walks")
        save(a)
        // Polls because the save runs asynchronously; the unique name shows that this save, not an
        // older one, reached the backend.
        idleUntil("saved") { me().username == name }
        assertEquals("Likes long walks", me().profile.aboutMe)
    }

    @Test
    fun editOfAnAboutMeItemOffersTheSaveItem() {
        signIn()
        val a = openEdit()
        a.findViewById<View>(R.id.aboutMeLanguages).performClick()
        // Confirming the dialog, even without a change, must be enough to put the save item in the
        // toolbar.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogConfirm).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.saveItem))
    }

    @Test
    fun tooShortUsernameIsRefusedOnItsField() {
        signIn()
        val a = openEdit()
        a.findViewById<EditText>(R.id.usernameInput).setText("B")
        save(a)
        // A one-letter name must be flagged on the field's layout instead of being sent.
        assertNotNull(a.findViewById<TextInputLayout>(R.id.usernameLayout).error)
        // The backend still holds the original name, so the refused save sent nothing.
        assertEquals("Ben", me().username)
    }

    @Test
    fun usernameRowOfTheOwnProfileSavesThroughTheInputDialog() {
        signIn()
        useDesign(2)
        val a = open(null)
        idleUntil("own rows") { a.findViewById<View>(R.id.username_row).visibility == View.VISIBLE }
        a.findViewById<View>(R.id.username_row).performClick()
        // The first dialog is kept to check that a second, different dialog replaces it.
        val first = ShadowDialog.getLatestDialog()
        first.findViewById<EditText>(R.id.dialogInputSecondary).setText("B")
        first.findViewById<View>(R.id.dialogConfirm).performClick()
        // Too short: the dialog comes again with the reason
        val again = ShadowDialog.getLatestDialog()
        // Refusal shows a new dialog still open, not the first one reused.
        assertTrue(again !== first && again.isShowing)
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.dialogMessage).visibility)
        val name = "Bea" + System.nanoTime()
        again.findViewById<EditText>(R.id.dialogInputSecondary).setText(name)
        again.findViewById<View>(R.id.dialogConfirm).performClick()
        idleUntil("saved") { me().username == name }
    }

    /** The own profile of the third design, once the backend's copy of the user is shown. */
    private fun openOwnRows(): BaseProfileActivity {
        signIn()
        useDesign(2)
        val a = open(null)
        idleUntil("own rows") { a.findViewById<View>(R.id.username_row).visibility == View.VISIBLE }
        return a
    }

    @Test
    fun ownProfileFillsAndWiresItsNewViewWhenItComesBackFromTheBackStack() {
        val a = openOwnRows()
        val fragments = a.supportFragmentManager
        // Replacing the profile fragment and popping it back destroys its view and makes it build
        // a new one.
        fragments.beginTransaction().replace(R.id.fragmentContainer, Fragment()).addToBackStack(null).commit()
        fragments.executePendingTransactions()
        // The pop runs immediately, so the assertions below read the new view.
        fragments.popBackStackImmediate()
        val row = a.findViewById<View>(R.id.username_row)
        // The new row must be filled with the user's name, not left empty from inflation.
        assertEquals("Ben", row.findViewById<TextView>(R.id.row_value).text.toString())
        val smoking = a.findViewById<View>(R.id.aboutMeSmoking)
        // A new account has no smoking answer, so the row shows the no-value text.
        assertEquals(context.getString(R.string.aboutMeNoValue), smoking.findViewById<TextView>(R.id.aboutMeItemValue).text.toString())
        row.performClick()
        // The click listener on the new row must open the dialog prefilled with the current name.
        assertEquals("Ben", ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.dialogInputSecondary).text.toString())
        ShadowDialog.getLatestDialog().dismiss()
        smoking.performClick()
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogList).isShown)
    }

    @Test
    fun aboutMeChoiceSavesTheUserLastShownAndKeepsAnEditedUsername() {
        val a = openOwnRows()
        // The screen shows a fresh copy of the user, as it does when the backend's copy arrives
        val fragment = a.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as ProfileFragment
        // The fragment now shows a copy fetched before the rename, so an about-me save that reused
        // it would overwrite the new name.
        fragment.setUser(me(), true)
        a.findViewById<View>(R.id.username_row).performClick()
        val name = "Bea" + System.nanoTime()
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.dialogInputSecondary).setText(name)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogConfirm).performClick()
        idleUntil("username saved") { me().username == name }
        // Smoking: the first choice
        a.findViewById<View>(R.id.aboutMeSmoking).performClick()
        val choices = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.dialogList)
        // Measuring and laying out the list at a fixed 1080 by 2000 px makes its rows exist as
        // children, so the first one can be clicked.
        choices.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        choices.layout(0, 0, 1080, 2000)
        choices.getChildAt(0).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogConfirm).performClick()
        // The first choice saves smoker as 1.
        idleUntil("about me saved") { me().profile.smoker == 1 }
        // The about-me save must carry the renamed username, not the name in the copy set before
        // the rename.
        assertEquals(name, me().username)
    }

    @Test
    fun aUserSetBeforeTheProfileViewExistsShowsOnceItDoes() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before create() so the activity inflates with the app theme.
        controller.get().setTheme(R.style.AppTheme)
        val host = controller.create().get()
        val fragment = ProfileFragment()
        // The host is only created, so the fragment is added while its view does not exist yet.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        fragment.setUser(User().apply { username = "Ben"; profile.aboutMe = "Likes long walks" }, true)
        // Starting and resuming builds the fragment's view, which must then show the user set
        // earlier.
        controller.start().resume()
        assertEquals("Likes long walks", host.findViewById<TextView>(R.id.about_me_text).text.toString())
        assertEquals("Ben", host.findViewById<View>(R.id.username_row).findViewById<TextView>(R.id.row_value).text.toString())
    }

    @Test
    fun photoPickedFromTheGalleryIsCroppedAndSaved() {
        signIn()
        // Read access to images is granted up front so the gallery path is not held back by a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val a = openEdit()
        a.findViewById<View>(R.id.photoSlot0).performClick()
        // No camera: the gallery is asked instead
        a.onRequestPermissionsResult(Permission.CAMERA.requestCode, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        val gallery = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.action)
        val picked = File(context.cacheDir, "picked.jpg")
        // A 300 by 200 JPEG in the cache dir is the picked image handed back as the gallery
        // result.
        picked.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The cropper crops it (this device has no EGL to ask for its largest texture)
        BitmapUtils::class.java.getDeclaredField("mMaxTextureSize").apply { isAccessible = true }.setInt(null, 4096)
        val crop = shadowOf(a).nextStartedActivityForResult
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, crop.intent).setup().get()
        // The cropper is ready once it can give a cropped bitmap of the loaded image.
        idleUntil("picture in the cropper") { cropper.findViewById<CropImageView>(R.id.cropImageView).croppedImage != null }
        shadowOf(cropper).clickMenuItem(R.id.crop_image_menu_crop)
        // The cropper finishes itself after the crop, having set its result.
        idleUntil("cropped") { cropper.isFinishing }
        // The cropper's own result code and intent are handed to the edit screen as it would get
        // them.
        shadowOf(a).receiveResult(crop.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        save(a)
        // One photo in slot 0 gives exactly one image on the backend.
        idleUntil("photo saved") { me().images.size == 1 }
        // The image URL must point to the backend's image path.
        assertTrue(me().images[0].startsWith(server.baseUrl() + "/img/"))
    }

    @Test
    fun theCameraWritesItsPhotoThroughTheAppsFileProvider() {
        signIn()
        val a = openEdit()
        a.findViewById<View>(R.id.photoSlot0).performClick()
        a.onRequestPermissionsResult(Permission.CAMERA.requestCode, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val chooser = shadowOf(a).nextStartedActivityForResult.intent
        // The started intent is a chooser; the camera intent sits inside it as EXTRA_INTENT.
        val camera = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The camera writes to a content URI from the app's FileProvider under the picker path
        // with the name camera.jpg.
        assertEquals("content://com.alvira.datingapp.fileprovider/picker/camera.jpg", output.toString())
    }

    @Test
    fun closingTheSpecialOfferKeepsTheUserSignedIn() {
        signIn()
        useDesign(0)
        // A saved bonus with a pack makes the own profile offer the special-offer item in its
        // toolbar.
        BonusManager.BonusStore.saveBonus(context, BonusInfo().apply { pack = PurchasePack().apply { sku = "coins_300"; coins = 300 } })
        val a = open(null)
        val menu = a.findViewById<Toolbar>(R.id.profileToolbar).menu
        idleUntil("own menu") { menu.findItem(R.id.specialOffer) != null }
        menu.performIdentifierAction(R.id.specialOffer, 0)
        idleUntil("offer") { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.bonus_close).performClick()
        val end = System.currentTimeMillis() + 1000
        // Runs the looper for about a second so delayed work after closing the offer has time to
        // run.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        // The current user must still be there after closing the offer.
        assertNotNull(UserRepository(context).getCurrentUser())
        // Drains every activity started on the application; none may be the splash screen.
        val started = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        assertTrue(started.none { it.component?.className == SplashActivity::class.java.name })
    }

    @Test
    fun secondDesignShowsTheCoinsBoughtInTheShop() {
        signIn()
        useDesign(1)
        val a = open(null)
        // The design shows the coin balance once the own profile is loaded; a new account is
        // expected to show 50.
        idleUntil("own profile") { a.findViewById<TextView>(R.id.coins_text).text.toString() == "50" }
        a.findViewById<View>(R.id.like_container).performClick()
        val shop = shadowOf(a).nextStartedActivityForResult
        assertEquals(PurchaseActivity::class.java.name, shop.intent.component!!.className)
        // The shop's result carries the new balance under "coins", and the screen must show it
        // without a reload.
        shadowOf(a).receiveResult(shop.intent, Activity.RESULT_OK, Intent().putExtra("coins", 120))
        assertEquals("120", a.findViewById<TextView>(R.id.coins_text).text.toString())
    }

    @Test
    fun fourthDesignFadesItsHeaderInOverTheFirstImage() {
        val tess = signIn()
        useDesign(3)
        val a = open(tess)
        idleUntil("profile from the backend") { a.findViewById<TextView>(R.id.username_text).text.toString() == "Tess" }
        // At the top of the scroll, the header overlay is fully transparent.
        assertEquals(0f, a.findViewById<View>(R.id.header_overlay).alpha, 0.001f)
        val pager = a.findViewById<View>(R.id.view_pager).height
        // Scrolling half the image pager's height must fade both overlays halfway, e.g. an 800 px
        // pager scrolled to 400 gives 0.5.
        a.findViewById<NestedScrollView>(R.id.scroll_view).scrollTo(0, pager / 2)
        assertEquals(0.5f, a.findViewById<View>(R.id.header_overlay).alpha, 0.01f)
        assertEquals(0.5f, a.findViewById<View>(R.id.footer_overlay).alpha, 0.01f)
    }

    companion object {
        lateinit var server: BackendServer

        @JvmStatic @BeforeClass
        fun start() {
            server = BackendServer.start()
            // The base URL is published as the backend.url system property before any test runs.
            System.setProperty("backend.url", server.baseUrl())
        }

        @JvmStatic @AfterClass
        fun stop() {
            server.stop()
        }
    }
}
