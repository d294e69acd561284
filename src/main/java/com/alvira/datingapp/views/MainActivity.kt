/*
 * The app's main screen: it builds its navigation from viewSettings, opens the first destination
 * and keeps the ticker, unread-count badges and in-app notification banners current. onCreate
 * calls setupNavigation, which splits destinations into visibleTargets (ViewPager pages) and
 * menuTargets (toolbar or bottom-bar items) according to viewSettings.menu. It then calls
 * handleIntent, which picks a start target and passes it to navigateTo. navigateTo either opens
 * another activity or dialog, or goes through onMenuTarget, which turns the pager to the target's
 * page and marks it in whichever navigation widget that mode shows. Counters reach the badges
 * through refreshBadges, which runs on resume, on EventBus events and after the free game count
 * loads.
 */
package com.alvira.datingapp.views

import AppResources.AnimResources
import AppResources.ColorResources
import AppResources.Drawable2
import AppResources.LayoutIds
import AppResources.ViewIds
import app.adapters.TabsPagerAdapter
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.Handler
import android.os.PersistableBundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager2.widget.ViewPager2
import com.alvira.datingapp.storage.model.Notification
import com.alvira.datingapp.storage.model.ShopItem
import com.alvira.datingapp.storage.model.Ticker
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.Gender
import com.alvira.datingapp.storage.model.enums.ShopItemType
import com.alvira.datingapp.widgets.ActionMenuListener
import com.alvira.datingapp.widgets.CountBadgeDrawable
import com.alvira.datingapp.widgets.FloatingActionMenu
import com.alvira.datingapp.widgets.NetworkImage
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import app.dialog.ActivateItemDialog
import app.dialog.PrizeGameDialog
import events.NavigatorEvent
import app.events.ShopItemsUpdated as ShopItemEvent
import events.SyncEvent
import java.util.Locale
import app.enums2.Destination
import app.notifications.NotificationData
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.core.App as AppPreferences
import purchase.PurchaseHelper
import app.repo.RelationRepository
import app.repo.ResultCallback
import app.repo.ShopRepository
import app.repo.UpdateRepository
import app.repo.UserRepository
import analytics.AnalyticsEvent
import analytics.AnalyticsParam
import app.analytics.Analytics as Tracker
import app.cards.BonusManager
import app.cards.DrawerMenu
import app.cards.MenuTargetListener
import app.cards.NotificationIntents
import app.cards.TickerController
import app.dialogs.AddressResolver
import app.dialogs.AnimationHelper
import app.dialogs.DialogUtils

class MainActivity : BasicActivity() {

    private val headerLayout by lazy { findViewById<LinearLayout>(ViewIds.headerLayout) }
    private val bottomNavigation by lazy { findViewById<BottomNavigationView>(ViewIds.bottomNavigation) }
    private val drawerLayout by lazy { findViewById<DrawerLayout>(ViewIds.drawerLayout) }
    private val actionMenu by lazy { findViewById<FloatingActionMenu>(ViewIds.actionMenu) }
    private val tickerContainer by lazy { findViewById<LinearLayout>(ViewIds.tickerContainer) }
    private val headerImage by lazy { findViewById<ImageView>(ViewIds.headerImage) }
    private val bottomTabs by lazy { findViewById<BottomNavigationView>(ViewIds.bottomTabs) }
    private val navigationView by lazy { findViewById<NavigationView>(ViewIds.navigationView) }
    private val contentFrame by lazy { findViewById<FrameLayout>(ViewIds.contentFrame) }
    private val bottomBarDivider by lazy { findViewById<View>(ViewIds.bottomBarDivider) }
    private val tabLayout by lazy { findViewById<TabLayout>(ViewIds.tabLayout) }
    private val bottomTickerView by lazy { findViewById<View>(ViewIds.bottomTicker) }
    private val middleTickerView by lazy { findViewById<View>(ViewIds.middleTicker) }
    private val topTickerView by lazy { findViewById<View>(ViewIds.topTicker) }
    private val titleIcon by lazy { findViewById<ImageView>(ViewIds.titleIcon) }
    private val titleText by lazy { findViewById<TextView>(ViewIds.titleText) }
    private val toolbar by lazy { findViewById<Toolbar>(ViewIds.toolbar) }
    private val tickerLayout by lazy { findViewById<LinearLayout>(ViewIds.tickerLayout) }
    private val viewPager by lazy { findViewById<ViewPager2>(ViewIds.viewPager) }
    /**
     * Threshold on menuTargets.size: with more entries than this, setupNavigation shows the extra
     * bottom navigation, hides the title and forces the ticker to the top, and onCreateOptionsMenu
     * fills the bottom bar.
     */
    private val maxBottomItems = 3
    /**
     * Pager pages in order; an index here is also the pager position, the TabLayout tab position,
     * the bottom-tab item id and the badge position used by updateTabBadge.
     */
    private var visibleTargets: ArrayList<Destination> = ArrayList()
    /**
     * Toolbar or bottom-bar destinations; onCreateOptionsMenu gives each menu item the id index +
     * 1, and onMenuItemSelected subtracts 1 to find the entry again.
     */
    private var menuTargets: ArrayList<Destination> = ArrayList()
    private var startupManager: BonusManager? = null
    private lateinit var helper: PurchaseHelper
    private var tickerController: TickerController? = null
    private var navigationAdapter: DrawerMenu? = null
    /**
     * Set only by buildBadgeDrawable, which runs only in drawer mode (menu 2); in other modes it
     * stays null and refreshBadges skips it.
     */
    private var badgeDrawable: CountBadgeDrawable? = null
    /**
     * Free plays of the game item; set by loadGameFreeCount or a ShopItemEvent, and added only to
     * the summed badge total, never to a tab badge.
     */
    private var gameCount = 0
    /**
     * Last destination passed to navigateTo; read only by the onRestoreInstanceState error logs.
     */
    private var lastTarget: Destination? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activityMain)
        // The rating dialog is only offered while the activity is not already finishing and the
        // stored rating data says it is due.
        if (!isFinishing && AppPreferences.getInstance(this).getRatingData().showDialog(this)) {
            DialogUtils.showRating(this)
        }
        // Opening the main screen clears every notification this app is showing.
        NotificationManagerCompat.from(this).cancelAll()
        Tracker.track(this, AnalyticsEvent.APP_START)
        setSupportActionBar(toolbar)
        // Toolbar item clicks take the same path as options-menu clicks, so the home button and
        // the index + 1 ids are handled in one place.
        toolbar.setOnMenuItemClickListener { item ->
            onMenuItemSelected(item)
        }
        // setupNavigation must run before handleIntent: navigateTo and onMenuTarget look up
        // targets in visibleTargets and move the pager, which needs its adapter.
        setupNavigation()
        startupManager = BonusManager(this)
        startupManager?.loadAndShow(true)
        // Created in onCreate so that onPause and onResume, which call into it, always find this
        // lateinit field set.
        helper = PurchaseHelper(this, null)
        handleIntent(savedInstanceState)
        UpdateRepository(this).updateData()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Both menus are cleared first because the menu can be rebuilt several times, and items
        // would otherwise be added twice.
        menu?.clear()
        bottomNavigation.menu.clear()
        // More than maxBottomItems entries move into the bottom navigation instead of the toolbar.
        // For example, 4 menu targets go to the bottom bar and 3 stay in the toolbar. The bottom bar
        // holds at most five; the entries after the fifth stay in the toolbar.
        val targetMenu = if (menuTargets.size > maxBottomItems) bottomNavigation.menu else menu
        // Sorting must come before ids are given out, since onMenuItemSelected later indexes the
        // sorted list by id - 1.
        menuTargets.sort()
        for (i in menuTargets.indices) {
            val target = menuTargets[i]
            // With 3 targets, targetMenu is the toolbar menu and all three go there. With 7
            // targets and a bottom bar limit of five, indices 0 to 4 go to the bottom bar and 5
            // and 6 fall back to the toolbar menu.
            val item = (if (i < bottomNavigation.maxItemCount) targetMenu else menu)?.add(0, i + 1, 0,
                    if (target == Destination.GAME) {
                        viewSettings.game.getTitle()
                    } else {
                        Destination.getTitle(target)
                    })
            item?.setIcon(
                    if (target == Destination.GAME) {
                        viewSettings.game.getIcon()
                    } else {
                        Destination.getIcon(target)
                    })
            item?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            item?.isCheckable = false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = onMenuItemSelected(item)

    private fun onMenuItemSelected(item: MenuItem): Boolean {
        // The home button exists only in drawer mode; in every other mode navigationAdapter is
        // null and the press does nothing.
        if (item.itemId == android.R.id.home) {
            navigationAdapter?.toggleDrawer()
        } else {
            // Item ids start at 1, so id 1 maps to menuTargets[0].
            navigateTo(menuTargets[item.itemId - 1])
        }
        return true
    }

    override fun onPause() {
        // Purchase handling and the ticker are paused together and restarted in onResume, so the
        // ticker does not run while the screen is not shown.
        helper.onPause()
        tickerController?.stop()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        tickerController?.start()
        // The drawer header is refreshed with the current user on each resume; without a stored
        // user it keeps its old binding.
        navigationAdapter?.let { adapter ->
            val user = UserRepository(this).getCurrentUser()
            if (user != null) {
                adapter.bindUser(user)
            }
        }
        refreshBadges()
        helper.onResume()
    }

    // The profile (request 5) and the filter dialog's permission requests start from this
    // activity; their results are handed on to the fragments that wait for them.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each fragment held by supportFragmentManager gets the result, whatever the request code;
        // each one has to ignore codes it did not ask for.
        supportFragmentManager.fragments.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results are passed on the same way, to every fragment in
        // supportFragmentManager.
        supportFragmentManager.fragments.forEach { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // A failure while restoring saved view state is logged with the target chosen in onCreate
        // instead of crashing; the activity then goes on without that state.
        try {
            super.onRestoreInstanceState(savedInstanceState)
        } catch (err: Exception) {
            Tracker.logError(this, err, "CURRENT TARGET: ${lastTarget?.toString() ?: "NULL"}")
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        try {
            // Same handling as the one-argument overload, for the persistable-state variant.
            super.onRestoreInstanceState(savedInstanceState, persistentState)
        } catch (err: Exception) {
            Tracker.logError(this, err, "CURRENT TARGET: ${lastTarget?.toString() ?: "NULL"}")
        }
    }

    /**
     * Builds the drawer-mode home indicator: a layer list whose badge layer holds a new
     * CountBadgeDrawable and whose icon layer holds iconRes. As a side effect it stores that badge
     * in badgeDrawable so refreshBadges can update the count later.
     */
    private fun buildBadgeDrawable(context: Context, iconRes: Int, count: Int): Drawable {
        val layerDrawable = ContextCompat.getDrawable(context,
                Drawable2.badgeIconLayers) as LayerDrawable
        val iconDrawable = ContextCompat.getDrawable(context, iconRes)
        badgeDrawable = CountBadgeDrawable(context)
        badgeDrawable?.setCount(count)
        // mutate() gives this layer list its own state, so replacing its layers does not change
        // other drawables loaded from the same resource.
        layerDrawable.mutate()
        layerDrawable.setDrawableByLayerId(ViewIds.badgeLayer, badgeDrawable)
        layerDrawable.setDrawableByLayerId(ViewIds.iconLayer, iconDrawable)
        return layerDrawable
    }

    private fun setupNavigation() {
        // Start from the configured tab list; drawer mode may add pages later in this method.
        visibleTargets = viewSettings.getViewTabs()
        var tabIndex: Int
        viewPager.setAdapter(TabsPagerAdapter(this, visibleTargets))
        // Swiping is turned off, so pages change only through onMenuTarget and the navigation
        // widgets.
        viewPager.setUserInputEnabled(false)
        // MY_PROFILE is always the first menu entry before sorting; drawer mode later drops it
        // from menuTargets.
        menuTargets.add(Destination.MY_PROFILE)
        // Favorites get a menu entry only when no favorites-related tab already exists.
        if ((viewSettings.isFavoriteActive()) and (visibleTargets.indexOf(Destination.FAVORITES) < 0) and (visibleTargets.indexOf(
                        Destination.LIKES_VISITS_FAVORITES) < 0)) {
            menuTargets.add(Destination.FAVORITES)
        }
        viewSettings.ghostActive().takeIf{it}?.let{
            menuTargets.add(Destination.GHOST)
        }
        viewSettings.iceBreakerActive().takeIf{it}?.let{
            menuTargets.add(Destination.ICEBREAKER)
        }
        viewSettings.boosterActive().takeIf {it}?.let{
            menuTargets.add(Destination.BOOSTER)
        }
        // The game is a menu entry only when viewSettings.gameAsMenu() is on and the current user
        // is male; with no stored user it is left out.
        if (viewSettings.gameAsMenu()) {
            val user = UserRepository(this).getCurrentUser()
            if (user?.gender === Gender.MALE) {
                menuTargets.add(Destination.GAME)
            }
        }
        // Menu modes as handled below: 1 top tabs, 2 side drawer, 3 floating action menu, 4 menu
        // only, any other value bottom tabs.
        when (viewSettings.menu) {
            1 -> {
                (navigationView.parent as DrawerLayout).removeView(navigationView)
                bottomTabs.setVisibility(View.GONE)
                tabLayout.setVisibility(View.VISIBLE)
                actionMenu.setVisibility(View.GONE)
                tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab?) {}

                    override fun onTabUnselected(tab: TabLayout.Tab?) {}

                    // Tapping the tab already selected only rechecks whether the ticker should
                    // show.
                    override fun onTabReselected(tab: TabLayout.Tab?) {
                        getTickerController()?.updateVisibility()
                    }
                })
                // The mediator keeps tabs and pager pages in step, so position here is an index
                // into visibleTargets; the game tab takes its icon from the game settings.
                TabLayoutMediator(tabLayout, viewPager) { tab: TabLayout.Tab, position: Int ->
                    tab.setIcon(
                            if (visibleTargets[position] === Destination.GAME) {
                                viewSettings.game.getIcon()
                            } else {
                                Destination.getIcon(visibleTargets[position])
                            })
                }.attach()
            }
            4 -> {
                bottomTabs.setVisibility(View.GONE)
                tabLayout.setVisibility(View.GONE)
                actionMenu.setVisibility(View.GONE)
                bottomBarDivider.setVisibility(View.GONE)
                // With no tab widget, every page is reached through the menu. For example
                // MY_PROFILE plus three pages gives 4 entries, above maxBottomItems, so the bottom
                // navigation is shown.
                menuTargets.addAll(visibleTargets.toList())
            }
            3 -> {
                bottomTabs.setVisibility(View.GONE)
                tabLayout.setVisibility(View.GONE)
                actionMenu.setVisibility(View.VISIBLE)
                actionMenu.setClickListener(object : ActionMenuListener {
                    override fun onTarget(target: Destination) {
                        navigateTo(target)
                    }
                })
                tabIndex = 0
                // Targets are added in page order, so the action menu's index matches the pager
                // position used by setSelectedIndex and setBadgeAt.
                while (tabIndex < visibleTargets.size) {
                    actionMenu.addTarget(visibleTargets[tabIndex])
                    tabIndex++
                }
            }
            2 -> {
                // Every menu destination except MY_PROFILE that is not already a page becomes a
                // drawer page; indexOf checks visibleTargets as it is before the additions.
                visibleTargets.addAll(menuTargets.filter {
                    (it !== Destination.MY_PROFILE) and (visibleTargets.indexOf(
                            it) < 0)
                })
                if ((visibleTargets.indexOf(
                                Destination.GAME) < 0) && viewSettings.hasGame()) {
                    visibleTargets.add(Destination.GAME)
                }
                // After this, the toolbar holds only the chat list entry, which gets item id 1.
                menuTargets.clear()
                menuTargets.add(Destination.CHATLIST)
                navigationAdapter = DrawerMenu(this, drawerLayout, visibleTargets,
                        object : MenuTargetListener {
                            override fun onTargetSelected(target: Destination) {
                                navigateTo(target)
                            }
                        }, viewSettings)
                // The starting count of 3 is only a placeholder; refreshBadges in onResume sets
                // the real total.
                supportActionBar?.setHomeAsUpIndicator(
                        buildBadgeDrawable(this, Drawable2.menuIcon, 3))
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowHomeEnabled(true)
                supportActionBar?.setHomeButtonEnabled(false)
                bottomTabs.setVisibility(View.GONE)
                tabLayout.setVisibility(View.GONE)
                actionMenu.setVisibility(View.GONE)
            }
            else -> {
                (navigationView.parent as DrawerLayout).removeView(navigationView)
                tabLayout.setVisibility(View.GONE)
                actionMenu.setVisibility(View.GONE)
                bottomTabs.setVisibility(View.VISIBLE)
                // Item ids equal list indices, and only indices 0 to 4 get an item; pages after
                // the fifth have no bottom tab.
                val menu = bottomTabs.getMenu()
                menu.clear()
                tabIndex = 0
                while (tabIndex < visibleTargets.size) {
                    if (tabIndex <= 4) {
                        menu.add(0, tabIndex, 0, "").setIcon(
                                if (visibleTargets[tabIndex] === Destination.GAME) {
                                    viewSettings.game.getIcon()
                                } else {
                                    Destination.getIcon(visibleTargets[tabIndex])
                                })
                    }
                    tabIndex++
                }
                // The item id is the page index, so it maps straight back into visibleTargets.
                bottomTabs.setOnNavigationItemSelectedListener { item : MenuItem ->
                    onMenuTarget(visibleTargets[item.itemId])
                    tickerController?.updateVisibility()
                    true
                }
            }
        }
        // The title text and icon both jump to the first page.
        titleText.setOnClickListener {
            navigateTo(visibleTargets[0])
        }
        titleIcon.setOnClickListener {
            navigateTo(visibleTargets[0])
        }
        if (menuTargets.size > maxBottomItems) {
            bottomNavigation.setVisibility(View.VISIBLE)
            bottomNavigation.setOnNavigationItemSelectedListener { item : MenuItem ->
                onMenuItemSelected(item)
                true
            }
            // Passes true to viewSettings.isTickerTop; onLayoutReady later reads the no-argument
            // form to place the ticker.
            viewSettings.isTickerTop(true)
            titleText.setVisibility(View.GONE)
            titleIcon.setVisibility(View.GONE)
        } else {
            // Exactly one of title text and title icon is visible, chosen by
            // viewSettings.iconTitle().
            titleText.setVisibility(
                    if (viewSettings.iconTitle()) View.GONE else View.VISIBLE)
            titleIcon.setVisibility(
                    if (!viewSettings.iconTitle()) View.GONE else View.VISIBLE)
            bottomNavigation.setVisibility(View.GONE)
        }
        // The free game count is loaded only when the game is a page, since refreshBadges counts
        // gameCount only for a GAME page.
        if (visibleTargets.indexOf(Destination.GAME) >= 0) {
            loadGameFreeCount()
        }
    }

    override fun onLayoutReady() {
        super.onLayoutReady()
        // Any controller from an earlier layout pass is stopped before a new one replaces it.
        tickerController?.stop()
        // When several positions are set, top wins over middle and middle over bottom; with none,
        // the ticker views are hidden in the else branch below.
        val tickerView = if (viewSettings.isTickerTop()) {
            topTickerView
        } else if (viewSettings.isTickerMiddle()) {
            middleTickerView
        } else if (viewSettings.isTickerBottom()) {
            bottomTickerView
        } else {
            null
        }
        // With ticker history on, the pager is pushed below the header image unless the ticker
        // sits at the bottom; this reads laid-out heights, so it only works after layout.
        if (viewSettings.tickerHistory()) {
            val lp = viewPager.layoutParams as ConstraintLayout.LayoutParams
            if (!viewSettings.isTickerBottom()) {
                lp.topMargin = headerImage.height
            }
            viewPager.layoutParams = lp
        }
        if (tickerView != null) {
            val top = headerLayout.y
            // The ticker height is always taken from the bottom placeholder, whichever placeholder
            // is chosen.
            val tickerHeight = bottomTickerView.height
            // Middle placement starts at the lower edge of the middle placeholder; the other
            // placements start at the ticker layout's height.
            val tickerY = if (viewSettings.isTickerMiddle()) {
                (middleTickerView.y + middleTickerView.height)
            } else {
                tickerLayout.height.toFloat()
            }
            // The placeholders are only used to measure positions; all three are hidden and the
            // controller draws into tickerContainer.
            topTickerView.setVisibility(View.GONE)
            middleTickerView.setVisibility(View.GONE)
            bottomTickerView.setVisibility(View.GONE)
            val anchorY = if (viewSettings.isTickerBottom()) {
                top
            } else {
                (top + tickerHeight)
            }
            // The controller gets the visible title view; when the bottom navigation is shown it
            // gets null instead.
            var titleView: View? = (if (viewSettings.iconTitle()) titleIcon else titleText)
            // the title is hidden when the extra bottom navigation is shown
            if (menuTargets.size > maxBottomItems) {
                // titleView was just assigned a non-null view, so !! cannot fail here.
                titleView!!.setVisibility(View.GONE)
                titleView = null
            }
            tickerController = TickerController(this, viewSettings, tickerView, tickerContainer, tickerY,
                    anchorY, titleView,
                    object : TickerController.TickerListener {
                        override fun onTicker(ticker: Ticker) {
                            // A ticker without a destination opens the stream.
                            if (ticker.view == null) {
                                ticker.view = Destination.STREAM
                            }
                            if (!TextUtils.isEmpty(ticker.trackingKey)) {
                                Tracker.track(this@MainActivity,
                                        AnalyticsEvent.CLICK_TICKER, AnalyticsParam("tickerType", ticker.trackingKey))
                            }
                            // City tickers carry city and country, and only when both are present.
                            // Other tickers pass viewParam as userId; for example a
                            // FOREIGN_PROFILE ticker with viewParam "abc" gives data userId=abc,
                            // and navigateTo loads that profile.
                            val data = Bundle()
                            if ((ticker.view === Destination.DISCOVERY_CITY)
                                    or (ticker.view === Destination.DISCOVERY_CITY_ONLINE)) {
                                val city = ticker.cityParam
                                val country = ticker.countryParam
                                if (!TextUtils.isEmpty(city) and !TextUtils.isEmpty(country)) {
                                    data.putString("city", city)
                                    data.putString("country", country)
                                }
                            } else if (!TextUtils.isEmpty(ticker.viewParam)) {
                                data.putString("userId",
                                        ticker.viewParam)
                            }
                            // ticker.view was defaulted to STREAM above, so !! cannot fail.
                            navigateTo(ticker.view!!, data)
                        }
                    })
            tickerController?.start()
        } else {
            topTickerView.setVisibility(View.GONE)
            bottomTickerView.setVisibility(View.GONE)
            middleTickerView.setVisibility(View.GONE)
            tickerContainer.setVisibility(View.GONE)
        }
        // Keeps the drawer above the ticker and content views. On a view with no parent, which is
        // the case after its removal in mode 1 and the default mode, bringToFront does nothing.
        navigationView.bringToFront()
    }

    /**
     * Picks the start destination from the first source present: saved state, then a "target"
     * extra, then a deep-link URI. Whatever is found is passed to navigateTo with its data, and
     * STREAM is used when nothing is found.
     */
    private fun handleIntent(savedInstanceState: Bundle?) {
        var target: Destination? = null
        var data: Bundle? = null
        if ((savedInstanceState != null) && savedInstanceState.containsKey("target")) {
            // A saved target is read as an exact enum name, with STREAM as the default when the
            // value is null.
            target = Destination.valueOf(
                    savedInstanceState.getString("target", Destination.STREAM.name))
        } else if (intent.hasExtra("target")) {
            val targetName = intent.getStringExtra("target")!!
            target = null
            try {
                // An extra such as "stream" is upper-cased to STREAM. An unknown name makes
                // valueOf throw; that is swallowed, and the raw string is tried as a route
                // instead.
                target = Destination.valueOf(targetName.uppercase(Locale.getDefault()))
            } catch (ignored: Exception) {
            }
            if (target == null) {
                target = Destination.fromRoute(targetName)
            }
            // All extras go along as navigation data, so keys such as userId, city and country
            // sent with the target reach navigateTo.
            data = intent.extras
            // A "type" extra marks a push-notification open; missing tracking ids are sent as
            // empty strings.
            if (intent.hasExtra("type")) {
                val trackingId = if (intent.hasExtra("trackingId")) {
                    intent.getStringExtra("trackingId")!!
                } else {
                    ""
                }
                val groupTrackingId = if (intent.hasExtra("groupTrackingId")) {
                    intent.getStringExtra("groupTrackingId")!!
                } else {
                    ""
                }
                Tracker.track(this, AnalyticsEvent.OPEN_PUSH,
                        AnalyticsParam("pushType", intent.getStringExtra("type")!!),
                        AnalyticsParam("pushGroupTrackingId", groupTrackingId),
                        AnalyticsParam("pushTrackingId", trackingId))
            }
        } else if (intent.getData() != null) {
            val path = intent?.getData()?.getPathSegments()
            if ((path != null) && (path.size > 0)) {
                // Only the first path segment chooses the destination; query parameters become the
                // data bundle.
                target = Destination.fromForeignRoute(path[0])
                val deepLinkData = NotificationIntents.parseDeepLinkBundle(intent!!.getData()!!)
                data = deepLinkData
                // A stream deep link also rewrites the user's saved search filter with any gender,
                // location and age range it carries, before the stream opens.
                if (target === Destination.STREAM) {
                    val userRepository = UserRepository(this)
                    val user = userRepository.getCurrentUser()
                    if (user != null) {
                        if (deepLinkData.containsKey("gender")) {
                            // When the key is present but its value is null, the gender falls back
                            // to "female".
                            user.filter.gender = Gender.getByName(
                                    deepLinkData.getString("gender", "female"))
                        }
                        val city = deepLinkData.getString("city", null)
                        val country = deepLinkData.getString("country", null)
                        // The location is changed only when both city and country are given and
                        // the resolver finds an address.
                        if (!TextUtils.isEmpty(city) && !TextUtils.isEmpty(country)) {
                            val address = AddressResolver.resolve(this, city!!, country!!)
                            if (address != null) {
                                user.filter.setFromAddress(address)
                            }
                        }
                        if (deepLinkData.containsKey("age_from")) {
                            user.filter.minAge = deepLinkData.getInt("age_from")
                        }
                        if (deepLinkData.containsKey("age_to")) {
                            user.filter.maxAge = deepLinkData.getInt("age_to")
                        }
                        userRepository.saveFilter(user.filter)
                    }
                }
                val trackingKey = intent!!.getData()!!
                        .getQueryParameter("tracking_key")
                if (!TextUtils.isEmpty(trackingKey)) {
                    Tracker.track(this, AnalyticsEvent.OPEN_URL, AnalyticsParam("urlType", trackingKey!!))
                }
            }
        }
        // Plain launches, for example through createIntent, end up on the stream.
        if (target == null) {
            navigateTo(Destination.STREAM)
        } else {
            navigateTo(target, data)
        }
    }

    /**
     * Tries the target as a page, then each related target in order, and finally the first page.
     * For example, if a target is not a page but its second related target is, the pager turns to
     * that related page.
     */
    private fun navigateFallback(target: Destination) {
        if (!onMenuTarget(target)) {
            val related = Destination.getRelatedTargets(target)
            for (r in related) {
                if (onMenuTarget(r)) {
                    return
                }
            }
            onMenuTarget()
        }
    }

    /**
     * Returns true when it handled the target and false when the target is not a page, which lets
     * navigateFallback try other targets. Ghost, icebreaker and booster open an activation dialog
     * instead of a page. A null target means the first page.
     */
    fun onMenuTarget(target: Destination? = null): Boolean {
        if (target == Destination.GHOST) {
            ActivateItemDialog.show(this, ShopItemType.GHOST)
            return true
        } else if (target == Destination.ICEBREAKER) {
            ActivateItemDialog.show(this, ShopItemType.ICEBREAKER)
            return true
        } else if (target == Destination.BOOSTER) {
            ActivateItemDialog.show(this, ShopItemType.BOOSTER)
            return true
        } else if ((target == Destination.FAVORITES) and (visibleTargets.indexOf(
                        target) < 0)) {
            // Favorites open in their own activity only when they are not one of the pages.
            SingleFragmentActivity.start(this, Destination.FAVORITES)
            return true
        } else {
            val idx = if (target != null) visibleTargets.indexOf(target) else 0
            if (idx >= 0) {
                // The page change is animated in every mode except the drawer.
                viewPager.setCurrentItem(idx, viewSettings.menu != 2)
                when (viewSettings.menu) {
                    // The item ids are the indices; a target past the fifth has no bottom tab.
                    0 -> bottomTabs.getMenu()
                            .findItem(idx)
                            ?.setChecked(true)
                    3 -> actionMenu.setSelectedIndex(idx)
                    // The tab shown, which a null target (the first tab) leaves to idx.
                    2 -> navigationAdapter?.markTargetSeen(visibleTargets[idx])
                }
                return true
            }
        }
        return false
    }

    /**
     * The drawer header follows user changes; in other modes navigationAdapter is null and nothing
     * happens.
     */
    override fun onUserChanged(user: User) {
        navigationAdapter?.bindUser(user)
    }

    /**
     * Shows a banner over the content for 5000 ms, fading it in and then out. The animation
     * listener removes the view once the fade-out ends, so every banner is removed after it fades
     * out.
     */
    override fun onInAppNotification(notification: Notification, data: NotificationData) {
        val notificationView = LayoutInflater.from(this)
                .inflate(LayoutIds.inAppNotification, contentFrame, false)
        notificationView.setVisibility(View.GONE)
        // The handler holds the timed fade-out; it uses the looper of the thread calling this
        // method.
        val handler = Handler()
        val anim = object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                contentFrame.removeView(notificationView)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        }
        notificationView.setOnClickListener({ v ->
            handler.removeCallbacksAndMessages(null)
            AnimationHelper.fadeOut(this, notificationView, AnimResources.notificationOut, anim)
            NavigatorEvent.post(
                    notification.view,
                    notification.viewParam ?: "")
        })
        val image = notificationView.findViewById<NetworkImage>(ViewIds.notificationImage)
        image.setImageUrl(notification.image)
        val title = notificationView.findViewById<TextView>(ViewIds.notificationTitle)
        title.text = (notification.title)
        val text = notificationView.findViewById<TextView>(ViewIds.notificationText)
        text.text = (notification.text)
        // The banner is inserted just below the frame's last child, not on top of every child.
        contentFrame.addView(notificationView, contentFrame.getChildCount() - 1)
        AnimationHelper.fadeIn(this, notificationView, AnimResources.notificationIn)
        handler.postDelayed({
            AnimationHelper.fadeOut(this, notificationView, AnimResources.notificationOut, anim)
        }, 5000)
    }

    /**
     * Opens the city screen only when the data holds both a city and a country; otherwise nothing
     * happens. The online flag is set only for DISCOVERY_CITY_ONLINE.
     */
    protected fun openDiscoveryCity(target: Destination, data: Bundle?) {
        val city = data?.getString("city", null)
        val country = data?.getString("country", null)
        if ((!TextUtils.isEmpty(city)) and (!TextUtils.isEmpty(country))) {
            CityOrRadiusActivity.start(this, city!!, country!!, target === Destination.DISCOVERY_CITY_ONLINE)
        }
    }

    /**
     * Sets each page's badge from the stored counters and sums them for the drawer icon badge. For
     * example, a CHATLIST page with 2 unread chats and a LIKES_VISITS page with 3 likes and 1
     * visitor get badges 2 and 4, and the total is 6. The game adds gameCount to the total only,
     * with no tab badge.
     */
    fun refreshBadges() {
        val stats = AppPreferences.getInstance(this).getCounters()
        var count = 0
        for (i in visibleTargets.indices) {
            if (visibleTargets[i] === Destination.CHATLIST || visibleTargets[i] === Destination.ACTIVE_CHAT_CHATLIST) {
                updateTabBadge(i, stats.getUnreadChats())
                count += stats.getUnreadChats()
            } else if (visibleTargets[i] === Destination.VISITORS) {
                updateTabBadge(i, stats.getVisitors())
                count += stats.getVisitors()
            } else if (visibleTargets[i] === Destination.LIKES) {
                updateTabBadge(i, stats.getLikes())
                count += stats.getLikes()
            } else if (visibleTargets[i] === Destination.LIKES_VISITS) {
                updateTabBadge(i, stats.getLikes() + stats.getVisitors())
                count += stats.getLikes() + stats.getVisitors()
            } else if (visibleTargets[i] === Destination.NOTIFICATIONS) {
                updateTabBadge(i, stats.getNotifications())
                count += stats.getNotifications()
            } else if (visibleTargets[i] === Destination.GAME) {
                count += gameCount
            }
        }
        badgeDrawable?.setCount(count)
        // The drawer gets the raw counters plus gameCount, not the summed total.
        navigationAdapter?.updateBadges(
                stats.getUnreadChats(), stats.getVisitors(), stats.getLikes(), stats.getNotifications(), gameCount)
    }

    /**
     * Updates the badge at one position in the tab layout, the bottom tabs and the action menu
     * together; only the widget shown in the current mode is visible. A count of 0 or below
     * removes the badges.
     */
    private fun updateTabBadge(position: Int, count: Int) {
        val tab = tabLayout.getTabAt(position)
        if (count > 0) {
            tab?.orCreateBadge?.number = count
            bottomTabs.getOrCreateBadge(position).setBackgroundColor(
                    ContextCompat.getColor(this, ColorResources.badgeBackground))
            bottomTabs.getOrCreateBadge(position).number = count
        } else {
            tab?.removeBadge()
            bottomTabs.removeBadge(position)
        }
        actionMenu.setBadgeAt(position, count)
    }

    protected fun getTickerController(): TickerController? = tickerController

    /**
     * Looks up the game's shop item, asks for the current user's free count of the first item and
     * refreshes badges. An empty item list leaves gameCount unchanged, and a missing user sets it
     * to 0.
     */
    fun loadGameFreeCount() {
        val itemType = viewSettings.game.getShopItemType()
        if (viewSettings.hasGame() && (itemType != null)) {
            ShopRepository(this).getShopItems(itemType, object : ResultCallback<List<ShopItem>>() {
                override fun onFirstResult(data: List<ShopItem>) {
                    if (data.isNotEmpty()) {
                        val user = UserRepository(this@MainActivity).getCurrentUser()
                        gameCount = user?.getFreeCount(data[0]) ?: 0
                        refreshBadges()
                    }
                }
            })
        }
    }

    /**
     * Activities and dialogs are started directly for the listed targets; every other target turns
     * to a page through navigateFallback. lastTarget is recorded even when the result arrives
     * later.
     */
    protected fun navigateTo(target: Destination, data: Bundle? = null) {
        when (target) {
            Destination.FOREIGN_PROFILE, Destination.CHAT -> {
                val userId = data?.getString("userId", null)
                // A profile or chat target needs a userId; without one the screen falls back to
                // its first page.
                if (!TextUtils.isEmpty(userId)) {
                    RelationRepository(this).loadProfile(userId!!,
                            MainActivityProfileOpenCallback(target, this))
                } else {
                    onMenuTarget()
                }
            }
            Destination.MY_PROFILE -> BaseProfileActivity.startProfile(
                    this, viewSettings)
            Destination.MY_PROFILE_EDIT -> BaseProfileActivity.startProfile(this, viewSettings, null, true)
            Destination.COINS -> startActivity(
                    PurchaseActivity.createIntent(this))
            Destination.DISCOVERY_CITY, Destination.DISCOVERY_CITY_ONLINE, Destination.DISCOVERY_SURROUNDING, Destination.DISCOVERY_SURROUNDING_ONLINE ->
                if ((target === Destination.DISCOVERY_SURROUNDING) or (target === Destination.DISCOVERY_SURROUNDING_ONLINE)) {
                    CityOrRadiusActivity.startOnline(
                            this, target === Destination.DISCOVERY_SURROUNDING_ONLINE)
                } else {
                    openDiscoveryCity(target, data)
                }
            Destination.ICEBREAKER -> ActivateItemDialog.show(
                    this, ShopItemType.ICEBREAKER)
            Destination.GHOST -> ActivateItemDialog.show(this, ShopItemType.GHOST)
            Destination.BOOSTER -> ActivateItemDialog.show(this, ShopItemType.BOOSTER)
            Destination.GAME -> PrizeGameDialog(this).show()
            else -> navigateFallback(target)
        }
        lastTarget = target
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: SyncEvent) {
        // Sync events bring fresh counters, so badges are recomputed on the main thread.
        refreshBadges()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: NavigatorEvent) {
        // Navigation requests from elsewhere, including in-app notification taps, take the same
        // path as local ones.
        navigateTo(event.target, event.data)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ShopItemEvent) {
        val shopItemType = viewSettings.game.getShopItemType()
        // Only updates for the game's own shop item type change gameCount; no update is taken when
        // the game has no item type.
        if ((shopItemType != null) && (event.shopItemType == shopItemType)) {
            gameCount = event.freeCount
            refreshBadges()
        }
    }

    /**
     * Handles the async profile load for FOREIGN_PROFILE and CHAT. It keeps the activity so it can
     * switch pages and start the next screen.
     */
    private class MainActivityProfileOpenCallback(private val target: Destination, private val activity: MainActivity) : ResultCallback<User>() {

        override fun onStart() {
            // When the load starts, the screen moves to its first page, so that page is shown
            // behind the profile or chat.
            activity.onMenuTarget()
        }

        override fun onFirstResult(data: User) {
            // The target chosen in navigateTo decides between the chat screen and the profile
            // screen for the loaded user.
            if (target === Destination.CHAT) {
                ChatActivity.start(activity, data)
            } else {
                BaseProfileActivity.startProfile(
                        activity, activity.viewSettings, data)
            }
        }
    }

    companion object {
        /**
         * The intent carries no extras or data, so handleIntent opens the stream.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, MainActivity::class.java)
        }

        fun start(context: Context) {
            context.startActivity(createIntent(context))
        }
    }
}
