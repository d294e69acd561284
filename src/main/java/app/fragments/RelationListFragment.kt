/*
 * Shows one relation list (favorites, visits or likes) in a two-column grid, loaded 20 at a time
 * with the latest timestamp in the adapter as the paging cursor. newInstance stores the relation
 * name in the arguments. onViewCreated reads it back, sets the empty-state texts and icon, and
 * creates the adapter and the load-next listener. Every onResume marks likes or visits read on a
 * background thread and reloads from the start. PagingCallback writes each reply into the adapter
 * and switches between the progress bar, list and empty view. A RelationsUpdated event for the
 * same relation prepends its items.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import app.adapters.RelationListAdapter
import app.repo.RelationRepository
import app.repo.ResultCallback
import app.resids.Drawable2
import app.resids.LayoutIds
import app.resids.StringIds2
import app.resids.ViewIds
import com.alvira.datingapp.network.response.model.PagingResponse
import com.alvira.datingapp.storage.model.RelationItem
import com.alvira.datingapp.storage.model.enums.RelationState
import com.alvira.datingapp.views.ViewSettingsFragment
import com.alvira.datingapp.widgets.CustomRecyclerView
import events.RelationsUpdated
import app.core.App
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RelationListFragment : ViewSettingsFragment() {

    companion object {
        private const val ARG_RELATION = "relation"

        /**
         * Exposes the argument key under which newInstance stores the relation name.
         */
        val relationKey: String
            get() = ARG_RELATION

        fun newInstance(relation: RelationState): RelationListFragment {
            val args = Bundle()
            // onViewCreated reads this back with valueOf, which accepts only the constant name, so
            // the round trip depends on toString returning that name.
            args.putString(relationKey, relation.toString())

            return RelationListFragment().apply {
                arguments = args
            }
        }
    }

    /**
     * Each of these getters looks the view up again through requireView, so it throws when called
     * while the fragment has no view.
     */
    private val descriptionView: TextView get() = requireView().findViewById(ViewIds.text_view_description)

    private val emptyContainer: LinearLayout get() = requireView().findViewById(ViewIds.linear_layout_container_empty)

    private val recyclerView: CustomRecyclerView get() = requireView().findViewById(ViewIds.custom_recycler_view_profiles)

    private val progressBar: ProgressBar get() = requireView().findViewById(ViewIds.progress_bar)

    private val emptyIcon: ImageView get() = requireView().findViewById(ViewIds.image_view_icon)

    private val emptyTitleView: TextView get() = requireView().findViewById(ViewIds.text_view_title)

    private lateinit var relation: RelationState
    private lateinit var dataManager: RelationRepository

    /**
     * Null until onViewCreated; loadPage does nothing while it is null.
     */
    private var adapter: RelationListAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutIds.fragment_list_profiles, container, false)
    }

    /**
     * Check the relation type and trigger marking it as read.
     */
    private fun startLoad() {
        // Each call starts a new plain thread, so marking items read never blocks the main thread.
        Thread {
            markRelationsSeen()
        }.start()
    }

    /**
     * Mark the current relation type as read after it has been opened.
     */
    private fun markRelationsSeen() {
        // Only likes and visits have unread counters marked here; favorites and other states mark
        // nothing, and nothing happens once the activity is gone.
        activity?.let { act ->
            if (relation == RelationState.GET_LIKE) {
                App.getAppComponent(act).getUnreadCounter().markLikesRead(act)
            } else if (relation == RelationState.GET_VISIT) {
                App.getAppComponent(act).getUnreadCounter().markVisitsRead(act)
            }
        }
    }

    /**
     * Load a page of relations; a reset loads again from the start.
     */
    private fun loadPage(reset: Boolean) {
        val currentAdapter = adapter
        if (currentAdapter != null) {
            // The progress bar appears only when the list is empty; on a reset with 10 items
            // already shown, those items stay visible while the request runs.
            updateViews(currentAdapter.itemCount <= 0)
            // A reset asks for offset 0. Otherwise the latest timestamp in the adapter is the
            // cursor for the next 20 relations.
            dataManager.getRelations(relation, if (reset) 0 else currentAdapter.getLatestTimestamp(), 20, PagingCallback(reset, currentAdapter, this))
        }
    }

    /**
     * Update the state of the view.
     * @param loading if the loading state has started
     */
    private fun updateViews(loading: Boolean) {
        // Tells the recycler view whether a load is in progress; the three views below are then
        // set so that exactly one is visible.
        recyclerView.loading = loading
        val currentAdapter = adapter

        // Show loading indicator or show either the list or a description
        if (!loading) {
            if (currentAdapter != null && currentAdapter.itemCount > 0) {
                progressBar.visibility = View.INVISIBLE
                recyclerView.visibility = View.VISIBLE
                emptyContainer.visibility = View.INVISIBLE
            } else {
                progressBar.visibility = View.INVISIBLE
                recyclerView.visibility = View.INVISIBLE
                emptyContainer.visibility = View.VISIBLE
            }
        } else {
            progressBar.visibility = View.VISIBLE
            recyclerView.visibility = View.INVISIBLE
            emptyContainer.visibility = View.INVISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        startLoad()
        // Every resume reloads from the start; the old items are cleared only when the first page
        // arrives.
        loadPage(true)
    }

    override fun onStart() {
        super.onStart()
        // Registration here is paired with unregistering in onStop, so events arrive only while
        // the fragment is started.
        EventBus.getDefault().register(this)

    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let { act ->
            val relationName: String? = arguments?.getString(relationKey, RelationState.GET_VISIT.toString())
            relation = RelationState.valueOf(relationName!!)
            dataManager = RelationRepository(act)

            when (relation) {
                RelationState.FAVORITE -> {
                    emptyTitleView.text = getString(StringIds2.app_r_empty_title_favorites)
                    descriptionView.text = getString(StringIds2.app_r_empty_description_favorites)
                    emptyIcon.setImageResource(Drawable2.ic_star_white_64)
                }
                RelationState.GET_VISIT -> {
                    val appName: String = getString(StringIds2.app_name)
                    val settings: String = getString(StringIds2.app_r_string_settings)

                    emptyTitleView.text = getString(StringIds2.app_r_empty_title_visits)
                    // In the visits description, each occurrence of the app name is replaced with
                    // the settings label.
                    descriptionView.text = getString(StringIds2.app_r_empty_description_visits).replace(appName, settings)
                    emptyIcon.setImageResource(Drawable2.ic_visibility_white_64)
                }
                RelationState.GET_LIKE -> {
                    emptyTitleView.text = getString(StringIds2.app_r_empty_title_likes)
                    descriptionView.text = getString(StringIds2.app_r_empty_description_likes)
                    emptyIcon.setImageResource(Drawable2.ic_like_white_64)
                }
                else -> {
                }
            }

            // Two columns; the same span count is also passed to the adapter.
            recyclerView.setLayoutManager(GridLayoutManager(act, 2))

            adapter = RelationListAdapter(requireContext(), viewSettings, 0, 2)

            recyclerView.setAdapter(adapter)

            // Reaching the end of the list requests the next page without a reset.
            recyclerView.setOnLoadNextListener(object : CustomRecyclerView.OnLoadNextListener {
                override fun onLoadNext() {
                    loadPage(false)
                }
            })
        }
    }

    /**
     * reset is fixed when the request is made, and the adapter is the one current at that time, so
     * a reply always lands in the adapter that asked for it.
     */
    private class PagingCallback(private val reset: Boolean, private val adapter: RelationListAdapter, private val fragment: RelationListFragment) : ResultCallback<PagingResponse>() {

        override fun onStart() {
            // A list whose view is gone has nothing to show.
            fragment.view ?: return
            // When the callback starts, paging is allowed again and the progress bar is hidden, so
            // either the list or the empty view shows.
            fragment.recyclerView.allLoaded = false
            fragment.updateViews(false)
        }

        override fun onReceive(data: PagingResponse) {
            onResponse(data)
        }

        private fun onResponse(data: PagingResponse) {
            fragment.view ?: return
            // Clearing waits for the reply, so a reset never leaves the list blank while the
            // request runs.
            if (reset) {
                adapter.clear()
            }

            adapter.appendRelations(data.items as List<RelationItem>)
            // The server's flag is stored on the recycler view and replaces the false set in
            // onStart.
            fragment.recyclerView.allLoaded = data.allLoaded
            fragment.updateViews(false)
        }
    }

    // This method will be called when a RelationsUpdated event is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: RelationsUpdated) {
        // The comparison is by identity, which works for enum constants; events for other
        // relations are ignored.
        if (event.relation === relation) {
            startLoad()

            // New items are prepended without a reload, and startLoad marks them read.
            adapter?.prependRelations(event.relations)
        }
    }
}
