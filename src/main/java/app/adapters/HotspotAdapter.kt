/*
 * Shows hotspots as rows of a city name and an image, and opens the city screen when a row is
 * tapped. setHotspots swaps in a new list and redraws all rows. Each holder remembers the hotspot
 * it last bound, and its click handler reads that hotspot together with the adapter's context.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alvira.datingapp.storage.model.Hotspot
import com.alvira.datingapp.views.CityOrRadiusActivity
import com.alvira.datingapp.widgets.NetworkImage
import app.resids.LayoutIds
import app.resids.ViewIds

class HotspotAdapter(val context: Context) :
    RecyclerView.Adapter<HotspotAdapter.HotspotViewHolder>() {

    private val inflater = LayoutInflater.from(context)
    /**
     * Keeps a reference to the caller's list rather than a copy, so the caller should not change
     * that list without calling setHotspots again.
     */
    private var hotspots: List<Hotspot> = ArrayList()

    fun setHotspots(hotspots: List<Hotspot>) {
        this.hotspots = hotspots
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HotspotViewHolder {
        val view = inflater.inflate(LayoutIds.itemHotspot, parent, false)
        return HotspotViewHolder(view)
    }

    override fun onBindViewHolder(holder: HotspotViewHolder, position: Int) {
        holder.bind(hotspots[position])
    }

    override fun getItemCount(): Int {
        return hotspots.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    inner class HotspotViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val cityView: TextView = itemView.findViewById(ViewIds.hotspotCity)
        private val imageView: NetworkImage = itemView.findViewById(ViewIds.hotspotImage)
        private var hotspot: Hotspot? = null

        init {
            itemView.setOnClickListener { openCity(this, this@HotspotAdapter, it) }
        }

        private fun openCity(
            holder: HotspotViewHolder,
            adapter: HotspotAdapter,
            view: View
        ) {
            // Does nothing until a hotspot is bound, then starts the city screen with the
            // hotspot's city and country and false as the last argument.
            holder.hotspot?.let { CityOrRadiusActivity.start(adapter.context, it.city, it.country, false) }
        }

        /**
         * The hotspot is stored first so that clicks on a recycled row open the city now shown.
         */
        fun bind(hotspot: Hotspot) {
            this.hotspot = hotspot
            imageView.setImageUrl(hotspot.image)
            cityView.text = hotspot.city
        }
    }
}
