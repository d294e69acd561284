/*
 * Lists Destination targets as rows, each with an icon, a title, a count badge and a colour that
 * marks the selected target. counts starts at 0 for every target given. updateCount redraws only
 * the row whose count changed, while setSelectedTarget redraws every row so the previous selection
 * loses its colour. A tap only passes the bound Destination to listener; the row's colour changes
 * only after the caller calls setSelectedTarget.
 */
package app.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.cards.MenuTargetListener
import app.enums2.Destination
import app.enums2.GameType
import app.resids.ColorResources
import app.resids.LayoutIds
import app.resids.ViewIds
import java.util.EnumMap

class TargetAdapter(val context: Context, targets: ArrayList<Destination>, val listener: MenuTargetListener, val isHighlightEnabled: Boolean, val game: GameType) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val targets: ArrayList<Destination> = targets
    private var selectedTarget: Destination? = null
    /**
     * Its keys are exactly the targets passed to the constructor, seeded by the init block below.
     */
    private val counts: EnumMap<Destination, Int> = EnumMap(Destination::class.java)

    fun updateCount(target: Destination, count: Int) {
        // Targets missing from counts are ignored, and an unchanged count skips the redraw: 3 to 3
        // does nothing, while 3 to 5 redraws that target's row.
        if (counts.containsKey(target) && counts[target] != count) {
            counts[target] = count
            notifyItemChanged(targets.indexOf(target))
        }
    }

    fun setSelectedTarget(target: Destination) {
        this.selectedTarget = target
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = targets.size

    override fun getItemId(position: Int): Long = position.toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TargetHolder {
        val view: View = inflater.inflate(LayoutIds.target_item, parent, false)
        return TargetHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindHolder(holder as TargetHolder, position)
    }

    fun bindHolder(holder: TargetHolder, position: Int) {
        val target: Destination = targets[position]
        // Falls back to 0 for a target that has no entry, which hides the badge.
        val count: Int = counts.getOrDefault(targets[position], 0)
        holder.bind(target, count)
    }

    /**
     * Initializers run in declaration order, so counts already exists here. Without this seeding,
     * updateCount would ignore every target.
     */
    init {
        for (target in targets) {
            this.counts[target] = 0
        }
    }

    inner class TargetHolder(v: View) : RecyclerView.ViewHolder(v) {
        private var target: Destination? = null
        private val root: View = v
        private val icon: ImageView = v.findViewById(ViewIds.target_icon)
        private val titleView: TextView = v.findViewById(ViewIds.target_title)
        private val countView: TextView = v.findViewById(ViewIds.target_count)

        private fun onItemClick(holder: TargetHolder, adapter: TargetAdapter, view: View) {
            val target: Destination = holder.target ?: return
            adapter.listener.onTargetSelected(target)
        }

        init {
            root.setOnClickListener { onItemClick(this, this@TargetAdapter, it) }
        }

        fun bind(target: Destination, count: Int) {
            this.target = target
            // GAME takes its icon and title from the game passed in; every other Destination uses
            // its own lookup.
            icon.setImageResource(if (target == Destination.GAME) game.icon else Destination.iconOf(target))
            titleView.setText(if (target == Destination.GAME) game.title else Destination.titleOf(target))
            // A zero count hides the badge. Its text is still set, so the badge is correct once
            // the count becomes positive.
            countView.visibility = if (count > 0) View.VISIBLE else View.GONE
            countView.text = count.toString()
            // The selected target always gets the selected colour. Otherwise rows get the
            // highlight colour when highlighting is enabled, or the default colour. One colour
            // tints both the title and the icon.
            val color: Int = ContextCompat.getColor(context, if (target == selectedTarget) ColorResources.selected else if (isHighlightEnabled) ColorResources.highlighted else ColorResources.target_default)
            titleView.setTextColor(color)
            ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(color))
        }
    }
}
