/*
 * Shows a paged grid of users and manages the filter and game buttons that float over it, by
 * overriding load callbacks inherited from BaseFilterFragment. onCreateView binds listView, then
 * onViewCreated wires the scroll listeners and buttons and starts the first load. onLoadStart,
 * onPageLoaded, onLoadError and onLoadRetry then switch between the progress bar, the list and the
 * empty view. The adapter is built on the first delivered page and is the shared target for page
 * appends, relation updates from activity results and match events, and bonus info from resume,
 * bus events and reloads.
 */
package app.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.adapters.RelationListAdapter
import app.cards.BonusManager
import app.dialog.PrizeGameDialog
import app.dialogs.AnimationHelper
import app.events.BonusEvent
import app.events.MatchEvent
import app.notifications.ItemType
import app.resids.AnimResources
import app.resids.LayoutIds
import app.resids.ViewIds

import com.arasthel.spannedgridlayoutmanager.SpanSize
import com.arasthel.spannedgridlayoutmanager.SpannedGridLayoutManager
import com.alvira.datingapp.storage.model.BonusInfo
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.BonusType
import com.alvira.datingapp.storage.model.enums.RelationState
import com.alvira.datingapp.widgets.CustomRecyclerView
import com.alvira.datingapp.widgets.ItemSpacingDecoration
import com.google.android.material.floatingactionbutton.FloatingActionButton

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

open class StreamFragment : BaseFilterFragment() {

    /**
     * Bound in onCreateView; reading it before then throws as an uninitialized lateinit.
     */
    private lateinit var listView: CustomRecyclerView
    /**
     * Null until onPageLoaded builds it, so most callbacks reach it through safe calls.
     */
    private var adapter: RelationListAdapter? = null

    /**
     * Looked up in the current view through requireView(), so touching these while there is no
     * view throws.
     */
    private val mainFab get() = requireView().findViewById<FloatingActionButton>(ViewIds.mainFab)
    private val gameFab get() = requireView().findViewById<FloatingActionButton>(ViewIds.filterFab)
    private val countText get() = requireView().findViewById<AppCompatTextView>(ViewIds.countText)
    private val emptyView get() = requireView().findViewById<LinearLayout>(ViewIds.emptyView)
    private val progressBar get() = requireView().findViewById<ProgressBar>(ViewIds.progressBar)

    override fun onResume() {
        super.onResume()
        showBonusInfo(BonusManager.loadBonus(requireContext()))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (activity != null) {
            listView.setOnLoadNextListener(object : CustomRecyclerView.OnLoadNextListener {
                override fun onLoadNext() {
                    // The number of users already held is passed as the offset, so the next page
                    // continues after them.
                    loadStream(adapter!!.userCount)
                }
            })

            listView.setOnScrollDirectionChangedListener(object : CustomRecyclerView.OnScrollDirectionChangedListener {
                override fun onScrollDirectionChanged(scrollDirection: CustomRecyclerView.ScrollDirection) {
                    // Scrolling up shows the buttons; any other direction hides them.
                    setActionsVisible(scrollDirection == CustomRecyclerView.ScrollDirection.UP)
                }
            })

            mainFab.setOnClickListener(this::onFilterClick)
            // The game button and count stay hidden until onUserDataLoaded reports loaded data.
            gameFab.visibility = View.GONE
            countText.visibility = View.GONE
            val onGameViewClick = View.OnClickListener {
                PrizeGameDialog(requireContext()).show()
            }

            gameFab.setOnClickListener(onGameViewClick)
            countText.setOnClickListener(onGameViewClick)
            // Called after the listeners are attached, so the first page's callbacks find them in
            // place.
            loadStream()
        }
    }

    override fun onUserDataLoaded(loaded: Boolean, count: Int) {
        super.onUserDataLoaded(loaded, count)
        // This callback can arrive while there is no view, and the view getters would then throw
        // through requireView.
        view ?: return
        gameFab.visibility = if (loaded) View.VISIBLE else View.GONE
        gameFab.setImageResource(viewSettings.game.icon)
        countText.text = count.toString()
        // Loaded data with a count of 0 shows the game button but keeps the count hidden.
        countText.visibility = if (loaded && count > 0) View.VISIBLE else View.GONE
    }

    override fun onLoadError(offset: Int) {
        emptyView.visibility = View.VISIBLE
        listView.visibility = View.GONE
        progressBar.visibility = View.GONE
    }

    /**
     * With no adapter yet, only the empty view is hidden here.
     */
    override fun onLoadStart(offset: Int) {
        adapter?.let { adapter ->
            if (offset <= 0) {
                // An offset of 0 or less means a reload from the start, so earlier users are
                // dropped.
                adapter.clear()
            }
            if (adapter.userCount <= 0) {
                progressBar.visibility = View.VISIBLE
                // INVISIBLE keeps the list's layout space while the progress bar covers the first
                // load.
                listView.visibility = View.INVISIBLE
            }
        }
        emptyView.visibility = View.GONE
    }

    override fun onPageLoaded(users: List<User>, offset: Int, hasMore: Boolean) {
        // Runs only while the fragment is attached to an activity.
        activity?.let { activity ->
            if (listView.adapter == null) {
                // Adapter and layout manager are built on the first page of each list view; later
                // pages reuse them.
                val spanCount = viewSettings.getStreamSpanCount()
                val gridLayoutManager = GridLayoutManager(requireContext(), spanCount)
                var layoutManager: RecyclerView.LayoutManager = gridLayoutManager
                gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // The lambda reads the adapter field when layout asks, so it sees the
                        // adapter assigned further down; before that, each position takes 1
                        // column.
                        val spanSize = adapter?.getSpanSize(position)
                        return spanSize?.width ?: 1
                    }
                }
                // Tiled mode swaps in SpannedGridLayoutManager, which takes the adapter's full
                // width and height span, falling back to 1 by 1. Only this mode adds the spacing
                // decoration.
                if (viewSettings.getTiledStreamMode() > 0) {
                    val spannedLayoutManager = SpannedGridLayoutManager(
                        SpannedGridLayoutManager.Orientation.VERTICAL,
                        spanCount
                    )
                    layoutManager = spannedLayoutManager
                    spannedLayoutManager.spanSizeLookup = SpannedGridLayoutManager.SpanSizeLookup { position ->
                        adapter?.getSpanSize(position) ?: SpanSize(1, 1)
                    }
                    listView.addItemDecoration(ItemSpacingDecoration(activity))
                }
                // The tiled mode value is passed along so the adapter's span sizes match the
                // chosen layout manager.
                adapter = RelationListAdapter(activity, viewSettings, viewSettings.getTiledStreamMode(), spanCount)
                listView.setLayoutManager(layoutManager)
                listView.setAdapter(adapter)
            }
            // A reload from the start clears old users, clears the fully-loaded mark and refreshes
            // the bonus entry at the top.
            if (offset <= 0) {
                adapter?.clear()
                listView.allLoaded = false
                showBonusInfo(BonusManager.loadBonus(requireContext()))
            }
            // A page with fewer than 20 users marks the list as fully loaded; a reload from the
            // start clears the mark above.
            if (users.size < 20) {
                listView.allLoaded = true
            }
            adapter?.appendUsers(users)
            // INVISIBLE rather than GONE, matching the state onLoadStart sets.
            progressBar.visibility = View.INVISIBLE
            listView.visibility = View.VISIBLE
            listView.loading = false
        }
    }

    /**
     * Only a failed first page changes visibility, bringing back the list that onLoadStart made
     * invisible.
     */
    override fun onLoadRetry(offset: Int) {
        listView.loading = false
        if (offset <= 0) {
            progressBar.visibility = View.INVISIBLE
            listView.visibility = View.VISIBLE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 5) {
            // The relation is updated only for an OK result with data and an existing adapter.
            if (resultCode == Activity.RESULT_OK &&
                adapter != null && data != null
            ) {
                if (data.hasExtra("userId") && data.hasExtra("state")) {
                    // RelationState.valueOf throws IllegalArgumentException if the state extra
                    // names no constant.
                    adapter!!.updateRelation(data.getStringExtra("userId")!!, RelationState.valueOf(data.getStringExtra("state")!!))
                }
            }
        }
        // The superclass receives every result, including those handled above.
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * EventBus delivers this on the main thread, where the adapter and list view may be changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: BonusEvent) {
        showBonusInfo(event.bonusInfo)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(LayoutIds.fragmentStream, container, false)
        listView = view.findViewById(ViewIds.listView)
        // Replaces the id from the layout with a newly generated one, so the list no longer
        // carries ViewIds.listView.
        listView.setId(ViewCompat.generateViewId())
        return view
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MatchEvent) {
        // Only MATCH notifications are handled; the user's relation becomes MATCH, and nothing
        // happens before the adapter exists.
        if (event.notificationData.getType() != ItemType.MATCH) return
        adapter?.updateRelation(
            userId = event.notificationData.getUserId(),
            state = RelationState.MATCH
        )
    }

    private fun setActionsVisible(visible: Boolean) {
        val newVisibility = if (visible) View.VISIBLE else View.GONE
        // Comparing with mainFab's current visibility keeps repeated events in one direction from
        // replaying the animation.
        if (newVisibility != mainFab.visibility) {
            if (visible) {
                AnimationHelper.fadeIn(requireContext(), mainFab, AnimResources.mainFabIn)
            } else {
                AnimationHelper.fadeOut(requireContext(), mainFab, AnimResources.mainFabOut)
            }
            // The game button and count are animated only when data is loaded, since
            // onUserDataLoaded keeps them hidden otherwise.
            if (dataLoaded) {
                if (visible) {
                    AnimationHelper.fadeIn(requireContext(), gameFab, AnimResources.secondaryIn)
                    // A text of "0" means onUserDataLoaded hid the count, so it is not faded in;
                    // for example, a count of 3 fades in with the game button.
                    if (countText.text != "0") {
                        AnimationHelper.fadeIn(requireContext(), countText, AnimResources.secondaryIn)
                    }
                } else {
                    AnimationHelper.fadeOut(requireContext(), gameFab, AnimResources.secondaryOut)
                    if (countText.text != "0") {
                        AnimationHelper.fadeOut(requireContext(), countText, AnimResources.secondaryOut)
                    }
                }
            }
        }
    }

    private fun showBonusInfo(info: BonusInfo?) {
        // An EMAIL_CONFIRM bonus is treated like no bonus and clears the adapter's entry.
        if (info == null || info.type == BonusType.EMAIL_CONFIRM) {
            adapter?.setBonusInfo(null)
        } else {
            // Read before the assignment, so scrollToPosition(0) runs only when a bonus arrives where
            // none was set.
            val scroll = adapter?.getBonusInfo() == null
            adapter?.setBonusInfo(info)
            if (scroll) {
                listView.scrollToPosition(0)
            }
        }
    }
}
