/*
 * Shows either the signed-in user's own profile or another user's profile, chosen by whether the
 * launch intent carries a non-empty "user" JSON extra. onLayoutReady picks the mode, sets the
 * shared user and isOwnProfile fields, draws a first copy through updateProfileView and then
 * replaces it with a fresh copy from a repository. Subclasses draw the screen through the three
 * abstract hooks. Menu actions, relation changes, gift sending and coin purchases all read or
 * change the same user field, and several call invalidateOptionsMenu so onCreateOptionsMenu
 * rebuilds the menu to match. Image edits go through imageHelper, which is lateinit and is set in
 * onCreate, so result, permission and crop callbacks that reach it before then would throw.
 */
package com.alvira.datingapp.views

import app.analytics.Analytics
import analytics.AnalyticsEvent
import analytics.AnalyticsParam
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import com.alvira.datingapp.network.response.model.SendMessageResponse
import com.alvira.datingapp.storage.model.BonusInfo
import com.alvira.datingapp.storage.model.PurchasePack
import com.alvira.datingapp.storage.model.ShopItem
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.ViewSettings
import com.alvira.datingapp.storage.model.enums.BonusType
import com.alvira.datingapp.storage.model.enums.RelationState
import com.alvira.datingapp.storage.model.enums.ShopItemType
import com.canhub.cropper.CropImageContract
import com.canhub.cropper.CropImageView
import com.google.gson.Gson
import com.google.gson.JsonParser
import app.cards.BonusManager.BonusStore
import app.cards.GifPicker
import app.cards.GifSelectionListener
import app.cards.UserImageHelper
import app.repo.MessageDbHelper as MessageRepository
import app.repo.PurchaseRepository
import app.repo.RelationRepository
import app.repo.ResultCallback
import app.repo.ShopRepository
import app.repo.UserRepository
import app.resids.MenuIds
import app.resids.StringIds2
import app.resids.ViewIds
import app.dialogs.DialogUtils
import app.dialogs.NavigationHelper
import app.picker.PickerHelper
import web.LegalDocument

abstract class BaseProfileActivity : BasicActivity(), GifSelectionListener {
    /**
     * The profile on screen. It is null until onLayoutReady sets it and is replaced by each
     * repository refresh. Most actions quietly do nothing while it is null.
     */
    private var user: User? = null
    /**
     * Set to true only in loadCurrentUser and never reset. It selects the menu, turns on the
     * onResume refresh and decides whether going back returns a result.
     */
    private var isOwnProfile: Boolean = false
    protected lateinit var imageHelper: UserImageHelper
    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity reaches STARTED. onCreate hands it to imageHelper.
     */
    private val cropLauncher = registerForActivityResult(CropImageContract()) { result: CropImageView.CropResult ->
        this.onCropCallback(result)
    }

    /**
     * Returns true for every id it handles and false for any other id, so the toolbar can pass
     * unknown items on to other handling.
     */
    private fun onToolbarMenuItem(item: MenuItem): Boolean {
        when (item.getItemId()) {
            ViewIds.editProfile -> {
                startActivity(Intent(this, ProfileEditActivity::class.java))
            }

            ViewIds.buyCoins -> {
                openPurchase()
            }

            ViewIds.guidelines -> {
                WebViewActivity.startForLink(this, LegalDocument.GUIDELINES)
            }

            ViewIds.faq -> {
                WebViewActivity.startForLink(this, LegalDocument.FAQ)
            }

            ViewIds.about -> {
                WebViewActivity.startForLink(this, LegalDocument.ABOUT)
            }

            ViewIds.termsOfService -> {
                WebViewActivity.startForLink(this, LegalDocument.TERMS_OF_SERVICE)
            }

            ViewIds.privacyPolicy -> {
                WebViewActivity.startForLink(this, LegalDocument.PRIVACY_POLICY)
            }

            ViewIds.deleteAccount -> {
                WebViewActivity.startForLink(this, LegalDocument.DELETE_USER)
            }

            ViewIds.navigate -> {
                NavigationHelper.open(this)
            }

            ViewIds.addFavorite -> {
                setFavorite(true)
            }

            ViewIds.removeFavorite -> {
                setFavorite(false)
            }

            ViewIds.block -> {
                // The dialog is not shown while the activity is finishing, or when no profile is
                // loaded, because blockUser dereferences user with !!.
                if (!isFinishing && user != null) {
                    DialogUtils.DialogFactory.showBlockConfirm(this,  { dialog: DialogInterface?, which: Int -> blockUser(dialog, which) })
                }
            }

            ViewIds.userAction -> {
                val user: User? = this.user
                if (user != null) {
                    NavigationHelper.openForUser(this, user)
                }
            }

            ViewIds.specialOffer -> {
                // A stored bonus is reused only if it is a special package that already holds a
                // pack. Otherwise the packs are loaded and a new bonus is built from the first
                // result.
                val bonus: BonusInfo? = BonusStore.loadBonus(this)
                if (bonus != null && bonus.type === BonusType.SPECIAL_PACKAGE && bonus.pack != null) {
                    showBonusDialog(bonus)
                } else {
                    PurchaseRepository(this).loadPacks(object : ResultCallback<PurchasePack>() {
                        public override fun onStart() {
                            // A failed offer shows an alert (it logged the user out).
                            if (!isFinishing) DialogUtils.DialogFactory.showAlertDialog(this@BaseProfileActivity)
                        }

                        public override fun onFirstResult(data: PurchasePack) {
                            val bonus: BonusInfo = BonusInfo()
                            bonus.type = BonusType.SPECIAL_PACKAGE
                            // The offer ends 24 hours from now: 1000 * 60 * 60 * 24 = 86,400,000
                            // ms, converted to Long before it is added to the current time.
                            bonus.endMillis = System.currentTimeMillis() + (1000 * 60 * 60 * 24).toLong()
                            bonus.title = getString(StringIds2.specialPackageTitle)
                            bonus.text1 = getString(StringIds2.specialPackageText1)
                            bonus.text3 = getString(StringIds2.specialPackageText3)
                            bonus.sku = data.sku
                            bonus.pack = data
                            showBonusDialog(bonus)
                        }
                    })
                }
            }

            else -> {
                return false
            }
        }
        return true
    }

    /**
     * Both parameters are ignored. The method exists only to match the confirm-dialog listener
     * signature and records a BLOCK relation for the current profile.
     */
    private fun blockUser(dialog: DialogInterface?, which: Int) {
        RelationRepository(this).createRelation(RelationState.BLOCK, user!!)
    }

    private fun onScrollChanged(headerView: View?, scrollView: View, scrollX: Int, scrollY: Int, oldX: Int, oldY: Int) {
        applyScroll(headerView, scrollX, scrollY, oldX, oldY)
    }

    protected abstract fun updateProfileView(isOwnProfile: Boolean, user: User, rebuild: Boolean)

    protected abstract fun onRelationChanged(relation: RelationState)

    protected abstract fun onCoinsChanged(coins: Int)

    private fun showBonusDialog(bonus: BonusInfo) {
        // A bonus with a pack has its text filled from that package before it is shown. Bonuses
        // without a pack are shown with their text unchanged.
        if (bonus.pack != null) {
            bonus.updateTextWithPackage(this)
        }
        // Closing the dialog only closes it (it logged the user out).
        DialogUtils.DialogFactory.showBonusDialog(this, bonus, true)
    }

    /**
     * Shows the cached current user at once with rebuild set to true, then asks the repository for
     * a fresh copy, which rebuilds the view again and redraws the menu. If there is no cached
     * user, it only sends a logout, and updateProfileView is never called.
     */
    private fun loadCurrentUser() {
        val repository: UserRepository = UserRepository(this)
        isOwnProfile = true
        val user: User? = repository.getCurrentUser()
        this.user = user
        if (user != null) {
            updateProfileView(true, user, true)
            repository.loadCurrentUser(object : ResultCallback<User>() {
                public override fun onReceive(data: User) {
                    this@BaseProfileActivity.user = data
                    updateProfileView(true, data, true)
                    invalidateOptionsMenu()
                }
            }, true)
        } else {
            repository.sendLogout()
        }
    }

    /**
     * Reacts only when the loaded user is the profile on screen. For example, with profile id "a"
     * open, a loaded user with id "a" marks the relation MATCH and notifies the subclass; any
     * other id is ignored.
     */
    public override fun onForeignUserLoaded(foreignUser: User) {
        if (user != null && foreignUser.id == user!!.id) {
            user!!.relation = RelationState.MATCH
            onRelationChanged(RelationState.MATCH)
        }
    }

    /**
     * Accepts the change only when the ids match. It passes rebuild as false, so the subclass can
     * update the view in place rather than rebuild it.
     */
    public override fun onUserChanged(newUser: User) {
        if (user?.id == newUser.id) {
            user = newUser
            updateProfileView(isOwnProfile, newUser, false)
        }
    }

    /**
     * A foreign profile is opened when the extra parses to a user with a non-empty id. That path
     * logs the visit, records a VISIT relation, shows the parsed copy and then reloads the profile
     * by id. In every other case the own profile is shown.
     */
    protected override fun onLayoutReady() {
        super.onLayoutReady()
        val repository: RelationRepository = RelationRepository(this)
        val intent: Intent? = getIntent()
        var userJson: String? = null
        if (intent != null && intent.getExtras() != null) {
            userJson = intent.getExtras()!!.getString("user")
        }
        // TextUtils.isEmpty is true for both null and "", so a missing or empty extra skips
        // parsing.
        if (!TextUtils.isEmpty(userJson)) {
            this.user = parseUser(userJson!!)
        }
        if (user != null && !TextUtils.isEmpty(user!!.id)) {
            Analytics.logEvent(this, AnalyticsEvent.OPEN_FOREIGN_PROFILE, AnalyticsParam("foreignUserId", user!!.id))
            repository.createRelation(RelationState.VISIT, user!!)
            updateProfileView(false, user!!, true)
            repository.loadProfile(user!!.id, object : ResultCallback<User>() {
                public override fun onReceive(data: User) {
                    user = data
                    updateProfileView(false, data, true)
                    invalidateOptionsMenu()
                }
            })
        } else {
            loadCurrentUser()
        }
    }

    protected fun openChat() {
        val user: User? = this.user
        if (user != null) {
            ChatActivity.start(this, user)
        }
    }

    /**
     * Request code 1 is the one that onActivityResult checks to read the new coin balance.
     */
    protected fun openPurchase() {
        ActivityCompat.startActivityForResult(this, PurchaseActivity.createIntent(this), 1, null)
    }

    /**
     * Nothing happens for the own profile, or when the favorite state already matches the request,
     * so repeated taps do not repeat repository calls. The local field is changed before
     * invalidateOptionsMenu, so onCreateOptionsMenu switches between the favorite and not-favorite
     * menus.
     */
    protected fun setFavorite(favorite: Boolean) {
        val user: User? = this.user
        if (user != null && !isOwnProfile && ((user.favorite === RelationState.FAVORITE) != favorite)) {
            user.favorite = if (favorite) RelationState.FAVORITE else RelationState.NONE
            if (favorite) {
                RelationRepository(this).addFavorite(user)
            } else {
                RelationRepository(this).updateRelation(user.id, RelationState.FAVORITE)
            }
            invalidateOptionsMenu()
        }
    }

    protected fun showOptions() {
        GifPicker(this).pickGif(this)
    }

    protected fun showPickerDialog() {
        DialogUtils.DialogFactory.showGiftDialog(this, this)
    }

    protected fun pickImage(code: Int) {
        imageHelper.selectImageSlot(code)
    }

    /**
     * Only the first KISS item is sent, through onShopItemSelected. An empty list does nothing.
     */
    protected fun loadKissItem() {
        ShopRepository(this).getShopItems(ShopItemType.KISS, object : ResultCallback<List<ShopItem>>() {
            public override fun onReceive(data: List<ShopItem>) {
                if (!data.isEmpty()) {
                    onShopItemSelected(data.get(0))
                }
            }
        })
    }

    protected fun like() {
        val user: User? = this.user
        // Skipped when the relation is already MATCH or LIKE, so a like never replaces an existing
        // match or repeats.
        if (user != null && !isOwnProfile && user.relation !== RelationState.MATCH && user.relation !== RelationState.LIKE) {
            user.relation = RelationState.LIKE
            RelationRepository(this).createRelation(RelationState.LIKE, user)
            onRelationChanged(RelationState.LIKE)
        }
    }

    /**
     * The scroll listener is attached only when a scrollView is given. headerView is captured so
     * each scroll event can move the header.
     */
    protected fun setupToolbar(toolbar: Toolbar, scrollView: View?, headerView: View?) {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        toolbar.setOnMenuItemClickListener { item: MenuItem ->
            this.onToolbarMenuItem(
                item
            )
        }
        if (scrollView != null) {
            scrollView.setOnScrollChangeListener { v: View, x: Int, y: Int, ox: Int, oy: Int ->
                this.onScrollChanged(
                    headerView,
                    v,
                    x,
                    y,
                    ox,
                    oy
                )
            }
        }
    }

    /**
     * Moves the header against the scroll at 70 percent. For example, scrollY 100 gives
     * scrollTo(scrollX, -70), and scrollY 15 gives -10.5, which toInt truncates to -10. Subclasses
     * may override this.
     */
    protected open fun applyScroll(headerView: View?, scrollX: Int, scrollY: Int, oldX: Int, oldY: Int) {
        if (headerView != null) {
            headerView.scrollTo(scrollX, (scrollY.toDouble() * -0.7).toInt())
        }
    }

    /**
     * Sends the item as a message to the profile on screen. On the first result it shows a toast,
     * and it opens the purchase screen when the response reports that coins are too low.
     */
    public override fun onShopItemSelected(shopItem: ShopItem) {
        val user: User? = this.user
        if (user != null) {
            MessageRepository(this).sendMessage(user, shopItem, object : ResultCallback<SendMessageResponse>() {
                public override fun onFirstResult(data: SendMessageResponse) {
                    Toast.makeText(this@BaseProfileActivity, StringIds2.shopItemSent, Toast.LENGTH_LONG).show()
                    if (data.sentMessage.coinsToLow) {
                        openPurchase()
                    }
                }
            })
        }
    }

    public override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val user: User? = this.user
        // After a successful purchase (request 1), the "coins" extra is passed on, falling back to
        // the user's current coinsCount if the extra is missing. Gallery and camera results go to
        // imageHelper, and super is always called afterwards.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null && user != null) {
            this.onCoinsChanged(data.getIntExtra("coins", user.coinsCount))
        } else if (requestCode == PickerHelper.GALLERY_REQUEST || requestCode == PickerHelper.CAMERA_REQUEST) {
            imageHelper.onActivityResult(requestCode, resultCode, data)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * A foreign profile returns its id and current relation name with RESULT_OK and finishes,
     * which lets the caller learn about likes or blocks made here. The own profile uses the
     * default back behaviour.
     */
    public override fun onBackPressed() {
        val user: User? = this.user
        if (!isOwnProfile && user != null) {
            val intent: Intent = Intent()
            intent.putExtra("userId", user.id)
            intent.putExtra("state", user.relation.toString())
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * imageHelper must exist before setCropLauncher and before any forwarded callback. Each image
     * change saves the whole image list, and any error or exception is shown only while the
     * activity is not finishing.
     */
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        imageHelper = UserImageHelper(this, object : UserImageHelper.ImageChangeListener {
            public override fun onImageChanged(index: Int) {
                val user: User? = this@BaseProfileActivity.user
                if (user != null) {
                    val activity: BaseProfileActivity = this@BaseProfileActivity
                    UserRepository(activity).saveImages(user.images, object : ResultCallback<List<String>>() {
                        public override fun onErrors(codes: List<Int>) {
                            if (!activity.isFinishing) {
                                DialogUtils.DialogFactory.showAlertDialog(activity)
                            }
                        }

                        public override fun onReceive(data: List<String>) {
                            // The list returned by the save replaces the user's images, and the
                            // view updates in place without a rebuild.
                            user.images = ArrayList(data)
                            activity.updateProfileView(activity.isOwnProfile, user, false)
                        }

                        public override fun onException(e: Exception?) {
                            if (!activity.isFinishing) {
                                DialogUtils.DialogFactory.showRequestError(activity, e)
                            }
                        }
                    })
                }
            }
        })
        imageHelper.setCropLauncher(cropLauncher)
    }

    /**
     * Failed or cancelled crops are ignored, so imageHelper receives only successful results.
     */
    private fun onCropCallback(result: CropImageView.CropResult) {
        if (result.isSuccessful) {
            imageHelper.setImageUri(result.uriContent)
        }
    }

    public override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (isOwnProfile) {
            menuInflater.inflate(MenuIds.ownProfile, menu)
            // In the own-profile menu, the first item is hidden unless this activity is a
            // ProfileActivity or a ProfileActivity4.
            if (this !is ProfileActivity && this !is ProfileActivity4) {
                val giftItem: MenuItem? = menu?.getItem(0)
                if (giftItem != null) {
                    giftItem.setVisible(false)
                }
            }
        } else {
            val inflater: MenuInflater = menuInflater
            var res: Int = 0
            // The favorite menus are used only when the view settings enable favorites and a
            // profile is loaded. Otherwise the plain foreign-profile menu is used.
            if (viewSettings.isFavoriteActive() && user != null) {
                if (user!!.favorite === RelationState.FAVORITE) {
                    res = MenuIds.profileFavorite
                } else {
                    res = MenuIds.profileNotFavorite
                }
            } else {
                res = MenuIds.foreignProfile
            }
            inflater.inflate(res, menu)
        }
        return true
    }

    /**
     * imageHelper receives the permission results after super has handled them.
     */
    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        imageHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    protected override fun onResume() {
        // Only the own profile is refreshed on each resume, with rebuild set to false. A foreign
        // profile is reloaded only once, in onLayoutReady.
        if (isOwnProfile) {
            val repository: UserRepository = UserRepository(this)
            repository.loadCurrentUser(object : ResultCallback<User>() {
                public override fun onReceive(data: User) {
                    user = data
                    updateProfileView(isOwnProfile, data, false)
                }
            }, true)
        }
        super.onResume()
    }

    companion object {
        /**
         * Throws if the text is not valid JSON, or if the JSON is not an object, because
         * getAsJsonObject accepts only objects.
         */
        fun parseUser(userJson: String): User {
            return Gson().fromJson<User>(JsonParser().parse(userJson).getAsJsonObject(), User::class.java)
        }

        /**
         * The target activity comes from the view settings. edit swaps it for ProfileEditActivity
         * only when the target is exactly ProfileActivity. A null user adds no extra, so
         * onLayoutReady opens the own profile. A context that is not an Activity cannot receive
         * results, so it uses a plain startActivity.
         */
        fun startProfile(context: Context, viewSettings: ViewSettings, user: User? = null, edit: Boolean = false) {
            val profileClass = viewSettings.getProfileActivity()
            val targetClass = if (edit && profileClass == ProfileActivity::class.java) ProfileEditActivity::class.java else profileClass
            val profileIntent: Intent = Intent(context, targetClass)
            if (user != null) {
                profileIntent.putExtra("user", Gson().toJson(user))
            }
            // Started for a result (request 5: userId and state), which nothing received before.
            if (context is Activity) ActivityCompat.startActivityForResult(context, profileIntent, 5, null) else context.startActivity(profileIntent)
        }
    }
}
