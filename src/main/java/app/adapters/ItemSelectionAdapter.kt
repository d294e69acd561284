/*
 * Feeds one RecyclerView with two kinds of row: an optional header whose whole content is a nested
 * horizontal RecyclerView driven by a HotspotAdapter, and user cards built by
 * RelationListAdapter.create. setHotspots and setNewestUsers each drop entries of the wrong type
 * and then redraw everything. The header exists only while the hotspot adapter has items, and
 * while it does, every user position is shifted by one.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.cards.UserCardHolder
import app.enums2.CardStyle
import com.alvira.datingapp.storage.model.Hotspot
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.ViewSettings

/**
 * The discovery grid of SelectionFragment: the hotspots in a full-width header row (a strip of
 * HotspotAdapter), then the newest users as cards, two to a row.
 */
class ItemSelectionAdapter(private val context: Context, private val viewSettings: ViewSettings) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater = LayoutInflater.from(context)
    private val hotspots = HotspotAdapter(context)
    private var users: List<User> = emptyList()

    fun hasHeader() = hotspots.itemCount > 0

    /**
     * Counts the header row too, so hotspots alone make this true even when there are no users.
     */
    fun hasItems() = itemCount > 0

    fun setHotspots(items: List<*>) {
        hotspots.setHotspots(items.filterIsInstance<Hotspot>())
        notifyDataSetChanged()
    }

    fun setNewestUsers(items: List<*>) {
        users = items.filterIsInstance<User>()
        notifyDataSetChanged()
    }

    /**
     * For example, 3 hotspots and 4 users give 5 rows: the header at position 0 and the users at
     * positions 1 to 4.
     */
    override fun getItemCount() = users.size + if (hasHeader()) 1 else 0

    override fun getItemViewType(position: Int) = if (position == 0 && hasHeader()) HEADER else USER

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == HEADER) {
            val strip = RecyclerView(context)
            strip.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            strip.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            strip.adapter = hotspots
            return object : RecyclerView.ViewHolder(strip) {}
        }
        // Two columns: wide cards only for CARD2, as in RelationListAdapter
        return RelationListAdapter.create(context, viewSettings, inflater, parent, viewSettings.cardStyle == CardStyle.CARD2)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The header strip is not a UserCardHolder and needs no binding, because its nested
        // adapter holds its own data. With a header, position 1 maps to users[0].
        if (holder is UserCardHolder) holder.bind(users[if (hasHeader()) position - 1 else position], 1, 2)
    }

    private companion object {
        const val HEADER = 0
        const val USER = 1
    }
}
