/*
 * Shows each entry of labels as a checkable row and keeps the caller's selectedKeys list in step
 * with taps. A tap flips the row's checkbox, edits selectedKeys, then redraws every row. Each bind
 * reads the checked state back from selectedKeys, so that list decides what is shown, not the
 * checkbox.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.resids.LayoutIds
import app.resids.ViewIds

class SelectionAdapter(private val context: Context, val labels: Map<String, String>, val selectedKeys: ArrayList<String>, val isMultiSelect: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Snapshot of the map's keys taken once at construction, so row n is the nth key in the map's
     * iteration order.
     */
    private val keys: ArrayList<String> = ArrayList(labels.keys)

    override fun getItemCount(): Int = keys.size

    override fun getItemId(position: Int): Long = position.toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectionHolder {
        val view: View = inflater.inflate(LayoutIds.selection_item, parent, false)
        return SelectionHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindKey(holder as SelectionHolder, position)
    }

    fun bindKey(holder: SelectionHolder, position: Int) {
        holder.bind(keys[position])
    }

    inner class SelectionHolder(v: View) : RecyclerView.ViewHolder(v) {
        private var key: String? = null
        private val labelView: TextView = v.findViewById(ViewIds.selection_label)
        private val checkBox: CheckBox = v.findViewById(ViewIds.selection_check)

        init {
            v.setOnClickListener { onItemClick(this, this@SelectionAdapter, it) }
        }

        private fun onItemClick(holder: SelectionHolder, adapter: SelectionAdapter, v: View) {
            // A holder tapped before its first bind has no key, so the tap is ignored.
            val key: String = holder.key ?: return
            holder.checkBox.isChecked = !holder.checkBox.isChecked
            if (holder.checkBox.isChecked) {
                // In single-select, clearing first leaves only the new key: with [a], tapping b
                // gives [b], while multi-select gives [a, b].
                if (!adapter.isMultiSelect) adapter.selectedKeys.clear()
                adapter.selectedKeys.add(key)
            } else {
                adapter.selectedKeys.remove(key)
            }
            // Redraws all rows so that a key dropped by single-select shows unchecked on its own
            // row.
            adapter.notifyDataSetChanged()
        }

        fun bind(key: String) {
            this.key = key
            // Recycled views take their tick from selectedKeys here, so they don't keep a stale
            // checkbox state.
            checkBox.isChecked = selectedKeys.indexOf(key) >= 0
            labelView.text = labels[key]
        }
    }
}
