/*
 * Feeds a RecyclerView with user cards, optionally preceded by one bonus row at adapter position
 * 0. Whenever bonusInfo is non-null, every position-based method shifts user indices down by one.
 * setBonusInfo therefore sends its own insert, change or remove notice for position 0 so the view
 * stays in step. The grid layout manager asks getSpanSize for each cell's size, and
 * onBindViewHolder passes that height to the card as its row span. onCreateViewHolder picks the
 * card holder through create, based on the configured card style.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.cards.BonusViewHolder
import app.cards.CompactCardHolder
import app.cards.DetailedCardHolder
import app.cards.FullCardHolder
import app.cards.ImageOnlyCardHolder
import app.cards.UserCardHolder
import app.enums2.CardStyle
import com.alvira.datingapp.R
import com.alvira.datingapp.storage.model.BonusInfo
import com.alvira.datingapp.storage.model.RelationItem
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.ViewSettings
import com.alvira.datingapp.storage.model.enums.RelationState
import com.arasthel.spannedgridlayoutmanager.SpanSize

class RelationListAdapter(
    private val context: Context,
    private val viewSettings: ViewSettings,
    private val layoutType: Int,
    private val spanCount: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private object ViewType {
        const val USER = 0
        const val BONUS = 1
    }

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val items = ArrayList<User>()
    private val isWideCard: Boolean
    private var bonusInfo: BonusInfo? = null

    init {
        // && binds tighter than ||, so cards are wide with one column, or with two columns only in
        // CARD2 style; two columns in CARD style gives false.
        this.isWideCard = spanCount == 1 || spanCount == 2 && viewSettings.cardStyle == CardStyle.CARD2
    }

    fun getBonusInfo(): BonusInfo? {
        return bonusInfo
    }

    fun setBonusInfo(bonusInfo: BonusInfo?) {
        // Compared with equals, so setting an equal value sends no notice. Non-null to non-null
        // changes row 0, non-null to null removes it, and null to non-null inserts it.
        if (bonusInfo != this.bonusInfo) {
            val hadBonusBefore = this.bonusInfo != null
            this.bonusInfo = bonusInfo
            if (hadBonusBefore) {
                if (bonusInfo != null) {
                    notifyItemChanged(0)
                } else {
                    notifyItemRemoved(0)
                }
            } else {
                notifyItemInserted(0)
            }
        }
    }

    /**
     * Example: with 5 users and a bonus row, adding 3 makes items 8 long, so the insert starts at
     * 8 - 3 + 1 = 6 and covers 3 rows.
     */
    fun appendUsers(newItems: List<User>) {
        items.addAll(newItems)
        // The whole batch is inserted after the users already there (and the bonus row).
        notifyItemRangeInserted(items.size - newItems.size + (if (bonusInfo != null) 1 else 0), newItems.size)
    }

    fun appendRelations(newItems: List<RelationItem>) {
        for (item in newItems) {
            // The relation's timestamp is copied onto the user so that getLatestTimestamp can read
            // it later.
            item.user.timestamp = item.timestamp
            this.items.add(item.user)
        }
        notifyDataSetChanged()
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    fun prependRelations(newItems: List<RelationItem>) {
        // Walk the list backwards so that inserting at the top keeps the original order
        for (item in newItems.reversed()) {
            item.user.timestamp = item.timestamp
            // Each user goes to index 0, so the last one inserted (the first in newItems) ends up
            // on top.
            items.add(0, item.user)
        }
        notifyDataSetChanged()
    }

    fun updateRelation(userId: String, state: RelationState) {
        val count = items.size
        for (i in 0 until count) {
            // Users are matched by id, and break stops after the first match, so a duplicate id
            // later in the list is not updated.
            if (userId == items[i].id) {
                items[i].relation = state
                // The bonus row, when shown, comes before the users.
                notifyItemChanged(i + (if (bonusInfo != null) 1 else 0))
                break
            }
        }
    }

    val userCount: Int
        get() = items.size

    /**
     * Reads the last user in list order, which is the most recently appended one, not the largest
     * timestamp.
     */
    fun getLatestTimestamp(): Long {
        // Falls back to 0 when there is no user.
        return items.lastOrNull()?.timestamp ?: 0L
    }

    fun isBonusPosition(position: Int): Boolean {
        return position == 0 && bonusInfo != null
    }

    fun getSpanSize(position: Int): SpanSize {
        if (bonusInfo != null && position == 0) {
            // The bonus row spans every column and is one row tall.
            return SpanSize(spanCount, 1)
        }
        return if (layoutType == 1) {
            // User indices 0, 3, 6 and so on get a 2x2 cell; with a bonus row shown, position 4 is
            // index 3 and is large.
            if (((if (bonusInfo != null) position - 1 else position) % 3) == 0)
                SpanSize(2, 2)
            else
                SpanSize(1, 1)
        } else if (layoutType == 2) {
            // Only indices 3 and 10 in each block of 12 are 2x2; e.g. index 15 gives 15 % 12 = 3,
            // a large cell.
            val n = (if (bonusInfo != null) position - 1 else position) % 12
            if (n == 3 || n == 10) {
                SpanSize(2, 2)
            } else {
                SpanSize(1, 1)
            }
        } else {
            // Any other layoutType makes every user cell 1x1.
            SpanSize(1, 1)
        }
    }

    override fun getItemId(position: Int): Long {
        // Ids equal positions, so an item's id changes when the bonus row appears or users are
        // prepended.
        return position.toLong()
    }

    override fun getItemCount(): Int {
        return items.size + (if (bonusInfo != null) 1 else 0)
    }

    /**
     * Return the view type of the item at `position` for the purposes of view recycling.
     */
    override fun getItemViewType(position: Int): Int {
        return if (isBonusPosition(position)) ViewType.BONUS else ViewType.USER
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is BonusViewHolder) {
            // A BonusViewHolder is only created for position 0 while bonusInfo is non-null, which
            // is why the !! is expected to hold here.
            holder.bind(bonusInfo!!)
        } else {
            val itemPosition = if (bonusInfo != null) position - 1 else position
            // getSpanSize takes the adapter position, not itemPosition, because it applies the
            // bonus offset itself.
            val rowSpan = getSpanSize(position).height
            val user = items[itemPosition]
            (holder as UserCardHolder).bind(user, rowSpan, spanCount)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == ViewType.BONUS) {
            return BonusViewHolder(context, inflater.inflate(R.layout.row_feed_bonus, parent, false))
        }
        return create(context, viewSettings, inflater, parent, isWideCard)
    }

    companion object {
        /**
         * Each card style maps to its own holder class and layout, and isWideCard is passed
         * through unchanged.
         */
        fun create(
            context: Context,
            viewSettings: ViewSettings,
            inflater: LayoutInflater,
            parent: ViewGroup,
            isWideCard: Boolean
        ): UserCardHolder = when (viewSettings.cardStyle) {
            CardStyle.CARD -> {
                CompactCardHolder(context, viewSettings, inflater.inflate(R.layout.row_relation_card, parent, false), isWideCard)
            }
            CardStyle.CARD2 -> {
                FullCardHolder(context, viewSettings, inflater.inflate(R.layout.row_relation_card2, parent, false), isWideCard)
            }
            CardStyle.INLAY -> {
                DetailedCardHolder(context, viewSettings, inflater.inflate(R.layout.row_relation_inlay, parent, false), isWideCard)
            }
            CardStyle.CLEAR -> {
                ImageOnlyCardHolder(context, viewSettings, inflater.inflate(R.layout.row_relation_clear, parent, false), isWideCard)
            }
        }
    }
}
