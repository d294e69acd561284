/*
 * Loads a stream of users in pages of 20 through RelationRepository and hands each stage to
 * subclasses through abstract hooks for start, retry, error and received page. onViewCreated must
 * run before any load, because it creates dataManager. The filter opens either as a FilterDialog
 * or as FilterActivity. While it is open, onStop keeps the EventBus subscription, so a
 * FilterChangedEvent still reaches this fragment and reloads the stream from offset 0. For male
 * users with a game shop item, a free count is passed to onUserDataLoaded once at view creation
 * and again on each matching ShopItemsUpdated event.
 */
package app.fragments

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import app.dialog.FilterDialog
import app.dialogs.ConnectionUtils
import app.dialogs.DialogUtils
import app.repo.RelationRepository
import app.repo.ResultCallback
import app.repo.ShopRepository
import app.repo.UserRepository
import com.alvira.datingapp.storage.model.Filter
import com.alvira.datingapp.storage.model.ShopItem
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.Gender
import com.alvira.datingapp.views.FilterActivity
import com.alvira.datingapp.views.ViewSettingsFragment
import app.events.FilterChangedEvent
import app.events.ShopItemsUpdated
import app.errors.PaymentException
import app.analytics.Analytics
import analytics.AnalyticsEvent
import analytics.AnalyticsParam
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class BaseFilterFragment : ViewSettingsFragment() {

    /**
     * Set to true only after a non-empty shop item list arrives; it is passed along with later
     * free counts from ShopItemsUpdated events.
     */
    protected var dataLoaded = false

    /**
     * Set when the filter opens and cleared in onStart and on dialog dismiss; while true, onStop
     * leaves the EventBus registration in place.
     */
    private var filterOpen = false
    private var filterDialog: FilterDialog? = null

    /**
     * Assigned in onViewCreated; calling loadStream before that throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var dataManager: RelationRepository

    /**
     * Passed as the last argument of getStreamByFilter on every load.
     */
    protected open fun isPagingEnabled(): Boolean {
        return false
    }

    protected abstract fun onLoadError(offset: Int)

    protected abstract fun onLoadStart(offset: Int)

    protected abstract fun onLoadRetry(offset: Int)

    protected abstract fun onPageLoaded(data: List<User>, offset: Int, hasMore: Boolean)

    protected open fun onFilterChanged(filter: Filter) {

    }

    /**
     * onLoadStart runs before the request is sent; a null filter is passed through unchanged to
     * the repository.
     */
    protected fun loadStream(offset: Int = 0, filter: Filter? = null) {
        onLoadStart(offset)

        dataManager.getStreamByFilter(offset, 20, object : ResultCallback<List<User>>() {
            private fun onDataLoaded(data: List<User>) {
                // A page, retry or load error that arrives after the view is gone finds nothing
                // to update.
                view ?: return
                // hasMore is true only for a full page: 20 users gives true, 13 gives false.
                onPageLoaded(data, offset, data.size >= 20)
            }

            // The callback's start is reported to subclasses as a retry for the same offset, and
            // only while the view exists.
            override fun onStart() {
                view ?: return
                onLoadRetry(offset)
            }

            // The error codes are not passed on; a generic error dialog is shown, and only while
            // the activity is not finishing.
            override fun onErrors(codes: List<Int>) {
                activity?.let {
                    if (!it.isFinishing) {
                        DialogUtils.showErrors(it)
                    }
                }
            }

            override fun onReceive(data: List<User>) {
                onDataLoaded(data)
            }

            // A PaymentException goes to the subclass as a load error for this offset; any other
            // exception, or null, is shown in a dialog instead.
            override fun onException(e: Exception?) {
                if (e is PaymentException) {
                    view ?: return
                    onLoadError(offset)
                } else {
                    activity?.let {
                        if (!it.isFinishing) {
                            DialogUtils.showException(it, e)
                        }
                    }
                }
            }

        }, filter, isPagingEnabled())

    }

    /**
     * The dialog path is taken when view settings ask for it or the device is offline; it opens
     * only if the current user has a filter.
     */
    fun onFilterClick(fromView: View) {
        activity?.let { act ->
            filterOpen = true

            if (viewSettings.filterAsDialog() || !ConnectionUtils.isConnected(act)) {
                // open filter as dialog
                val user = UserRepository(act).getCurrentUser()
                user?.filter?.let {
                    filterDialog = FilterDialog(act, it).apply {
                        // The dismiss listener resets both fields, so the next onStop unregisters
                        // from the EventBus again.
                        setOnDismissListener(this@BaseFilterFragment::clearFilterDialog)
                    }
                    filterDialog?.show()
                }

            } else {
                // open filter as new activity
                startActivity(Intent(act, FilterActivity::class.java))
            }
        }

    }

    private fun clearFilterDialog(di: DialogInterface) {
        filterDialog = null
        filterOpen = false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results are forwarded only while a dialog is open; the array is copied into an
        // Array<String> for the dialog's signature.
        filterDialog?.onPermissionsResult(requestCode, arrayOf(*permissions), grantResults)
    }

    override fun onStart() {
        super.onStart()

        // The check is needed because onStop may have skipped unregistering, and EventBus throws
        // if the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        filterOpen = false
    }

    override fun onStop() {
        super.onStop()

        if (!filterOpen) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dataManager = RelationRepository(requireContext())

        // Shop items are fetched only for a male current user when the game has a shop item type
        // and is enabled.
        if (viewSettings.gameAsActionButton()) {
            val user = UserRepository(requireContext()).getCurrentUser()
            val shopItemType = viewSettings.game.getShopItemType()
            if (user?.gender == Gender.MALE && shopItemType != null && viewSettings.hasGame()) {
                ShopRepository(requireContext()).getShopItems(shopItemType, object : ResultCallback<List<ShopItem>>() {
                    private fun onItemsLoaded(data: List<ShopItem>) {
                        if (data.isNotEmpty()) {
                            dataLoaded = true
                            // The free count is taken from the first item; it is 0 when there is
                            // no user.
                            onUserDataLoaded(dataLoaded, user?.getFreeCount(data[0]) ?: 0)
                        }
                    }

                    override fun onReceive(data: List<ShopItem>) {
                        onItemsLoaded(data)
                    }
                })
            }
        }
    }

    protected open fun onUserDataLoaded(loaded: Boolean, freeCount: Int) {

    }

    // This method will be called when a FilterChangedEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: FilterChangedEvent) {
        // Reloads from offset 0 without passing the event's filter, then notifies the subclass and
        // logs the filter values.
        loadStream()

        onFilterChanged(event.filter)

        Analytics.logEvent(context, AnalyticsEvent.PERFORM_FILTER,
                AnalyticsParam("minAge", event.filter.minAge.toString()),
                AnalyticsParam("maxAge", event.filter.maxAge.toString()),
                AnalyticsParam("gender", event.filter.gender.id.toString()),
                AnalyticsParam("city", event.filter.city),
                AnalyticsParam("country", event.filter.country)
        )
    }

    // This method will be called when a ShopItemsUpdated event is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ShopItemsUpdated) {
        val shopItemType = viewSettings.game.getShopItemType()
        // Events for other shop item types are ignored, as are all events when the game has no
        // shop item type.
        if (shopItemType != null && event.shopItemType == shopItemType) {
            onUserDataLoaded(dataLoaded, event.freeCount)
        }
    }
}
