/*
 * Lists notifications in a vertical list, fetched once from RelationNotifier each time the view is
 * created, with a progress bar shown until they arrive. Every resume and every
 * NotificationReceived event marks notifications read. Events arrive only between onStart and
 * onStop, and each new notification is prepended to the adapter.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import app.adapters.NotificationAdapter
import app.repo.RelationNotifier
import app.repo.ResultCallback
import app.resids.LayoutIds
import app.resids.ViewIds
import com.alvira.datingapp.storage.model.Notification
import com.alvira.datingapp.views.ViewSettingsFragment
import com.alvira.datingapp.widgets.CustomRecyclerView
import app.events.NotificationReceived
import app.core.App
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SimpleListFragment : ViewSettingsFragment() {

    /**
     * These getters return null once the view is gone, so a late callback finds nothing to update
     * instead of throwing.
     */
    private val recyclerView: CustomRecyclerView? get() = view?.findViewById(ViewIds.custom_recycler_view_notifications)

    private val progressBar: ProgressBar? get() = view?.findViewById(ViewIds.progress_bar_notifications)

    /**
     * Created only when the first data arrives; until then, prepended notifications are dropped by
     * the null-safe call.
     */
    private var adapter: NotificationAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutIds.fragment_list_simple, container, false)
    }

    private fun refreshData() {
        activity?.let { act ->
            App.getAppComponent(act).getUnreadCounter().markNotificationsRead(act)
        }
    }

    override fun onResume() {
        super.onResume()
        refreshData()
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The progress bar stays visible until onDataLoaded replaces it with the list; if the
        // activity is gone, nothing is fetched.
        activity?.let { act ->
            progressBar?.visibility = View.VISIBLE
            recyclerView?.visibility = View.GONE

            RelationNotifier(act).getRelations(object : ResultCallback<List<Notification>>() {
                private fun onDataLoaded(data: List<Notification>) {
                    recyclerView?.setLayoutManager(LinearLayoutManager(act))

                    adapter = NotificationAdapter(act)
                    adapter?.addItems(data)
                    recyclerView?.setAdapter(adapter)

                    progressBar?.visibility = View.GONE
                    recyclerView?.visibility = View.VISIBLE
                }

                override fun onReceive(data: List<Notification>) {
                    onDataLoaded(data)
                }
            })
        }
    }

    // This method will be called when a NotificationReceived event is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: NotificationReceived) {
        // Marks notifications read before adding the new one at the top.
        refreshData()
        adapter?.prependItem(event.notification)
    }
}
