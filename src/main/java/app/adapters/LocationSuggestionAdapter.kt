/*
 * Backs an auto-complete drop-down with locations pushed in through setResults, which drops null
 * entries and redraws. The Filter it hands out does no matching of its own: whatever the typed
 * constraint, it reports the current list. Picking a row writes only the city back into the field.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import com.alvira.datingapp.storage.model.SearchLocation

/**
 * Drop-down rows of a city field: "city, country name" for each location a search returned. The
 * results come from the backend search already matched, so the field's filtering keeps them all.
 */
class LocationSuggestionAdapter(context: Context) : BaseAdapter(), Filterable {

    private val inflater = LayoutInflater.from(context)
    private var locations: List<SearchLocation> = emptyList()

    fun setResults(results: List<SearchLocation?>) {
        locations = results.filterNotNull()
        notifyDataSetChanged()
    }

    override fun getCount(): Int = locations.size

    override fun getItem(position: Int): SearchLocation = locations[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses the given row when there is one. simple_dropdown_item_1line is a single TextView,
        // which the cast below relies on.
        val view = convertView ?: inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false)
        val location = getItem(position)
        (view as TextView).text = "${location.city}, ${location.countryName}"
        return view
    }

    override fun getFilter(): Filter = object : Filter() {
        // Filter calls this on a worker thread and gets whatever list is current at that moment,
        // whatever the constraint.
        override fun performFiltering(constraint: CharSequence?) =
            FilterResults().apply { values = locations; count = locations.size }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            notifyDataSetChanged()
        }

        // Anything that is not a SearchLocation yields an empty string.
        override fun convertResultToString(resultValue: Any?): CharSequence =
            (resultValue as? SearchLocation)?.city ?: ""
    }
}
