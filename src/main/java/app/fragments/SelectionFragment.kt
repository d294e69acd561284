/*
 * Fills a two-column grid from two independent repository requests, one for hotspots and one for
 * newest users, which both feed a single ItemSelectionAdapter. onViewCreated builds the adapter
 * and grid, shows only the loading bar, then starts both requests. Each callback follows the same
 * path: onStart hides the loader and hides an empty list, onReceive passes its list to its own
 * adapter setter and reveals the list, and onException shows the empty-state view for a
 * PaymentException or an error dialog otherwise. Because both callbacks change the same views,
 * whichever callback runs last decides what is visible.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ItemSelectionAdapter
import app.dialogs.DialogUtils
import app.errors.PaymentException
import app.repo.RelationRepository
import app.repo.ResultCallback
import app.resids.LayoutIds
import app.resids.ViewIds
import com.alvira.datingapp.views.ViewSettingsFragment

class SelectionFragment : ViewSettingsFragment() {
    /**
     * Each getter queries the current view again on every access. It yields null when there is no
     * view, which turns the ?. calls below into no-ops.
     */
    private val emptyStateView get() = view?.findViewById<LinearLayout>(ViewIds.selectionEmpty)
    private val listView get() = view?.findViewById<RecyclerView>(ViewIds.selectionList)
    private val loadingBar get() = view?.findViewById<ProgressBar>(ViewIds.selectionLoading)

    private var dataLoader: RelationRepository? = null
    private var itemAdapter: ItemSelectionAdapter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the fragment has no activity, nothing is set up or loaded.
        val hostActivity = activity ?: return
        dataLoader = RelationRepository(hostActivity)
        itemAdapter = ItemSelectionAdapter(hostActivity, viewSettings)

        // Example: when the adapter has a header, position 0 returns 2 and fills the row, so
        // positions 1 and 2 then sit side by side at one column each.
        val manager = GridLayoutManager(requireContext(), 2)
        manager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // the first item spans both columns when the adapter has a header
                if (position == 0 && itemAdapter?.hasHeader() == true) {
                    return 2
                }
                return 1
            }
        })
        listView?.layoutManager = manager
        listView?.adapter = itemAdapter
        listView?.setHasFixedSize(true)
        // Initial state: the list and empty view are hidden and only the loading bar is visible.
        listView?.visibility = View.GONE
        emptyStateView?.visibility = View.GONE
        loadingBar?.visibility = View.VISIBLE

        val loader = RelationRepository(hostActivity)
        loader.getHotspots(object : ResultCallback<List<*>>() {
            // The list is only hidden while the adapter has nothing to show, so data already
            // delivered by the other request stays visible.
            override fun onStart() {
                loadingBar?.visibility = View.GONE
                if (itemAdapter?.hasItems() == false) {
                    listView?.visibility = View.GONE
                }
            }

            override fun onReceive(users: List<*>) {
                populate(users)
            }

            fun populate(users: List<*>) {
                // The adapter is not updated while the fragment has no activity.
                if (activity != null) {
                    itemAdapter?.setHotspots(users)
                    listView?.visibility = View.VISIBLE
                    loadingBar?.visibility = View.GONE
                    emptyStateView?.visibility = View.GONE
                }
            }

            override fun onException(e: Exception?) {
                // This only reveals the empty-state view; the list and loading bar keep their
                // current visibility.
                if (e is PaymentException) {
                    emptyStateView?.visibility = View.VISIBLE
                } else {
                    val act = activity
                    // No error dialog is shown when there is no activity or it is finishing.
                    if (act != null && !act.isFinishing) {
                        DialogUtils.showError(act, e)
                    }
                }
            }
        })

        // This mirrors the hotspot callback exactly, except that it delivers results through
        // setNewestUsers.
        loader.getNewestUsers(object : ResultCallback<List<*>>() {
            override fun onStart() {
                loadingBar?.visibility = View.GONE
                if (itemAdapter?.hasItems() == false) {
                    listView?.visibility = View.GONE
                }
            }

            override fun onReceive(users: List<*>) {
                populate(users)
            }

            fun populate(users: List<*>) {
                if (activity != null) {
                    itemAdapter?.setNewestUsers(users)
                    listView?.visibility = View.VISIBLE
                    loadingBar?.visibility = View.GONE
                    emptyStateView?.visibility = View.GONE
                }
            }

            override fun onException(e: Exception?) {
                if (e is PaymentException) {
                    emptyStateView?.visibility = View.VISIBLE
                } else {
                    val act = activity
                    if (act != null && !act.isFinishing) {
                        DialogUtils.showError(act, e)
                    }
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(LayoutIds.fragmentSelection, container, false)
    }
}
