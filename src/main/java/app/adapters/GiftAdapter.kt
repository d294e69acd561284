/*
 * Shows a fixed list of shop items as gift rows: onCreateViewHolder inflates item_gift, and each
 * GiftViewHolder.bind fills in the image and price and reports a tap to the GiftAdapterListener.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alvira.datingapp.R
import com.alvira.datingapp.storage.model.ShopItem
import com.alvira.datingapp.widgets.NetworkImage

/** The gifts of the gift dialog: image and price; a tap reports the gift. */
class GiftAdapter(
    context: Context,
    private val gifts: List<ShopItem>,
    private val listener: GiftAdapterListener
) : RecyclerView.Adapter<GiftAdapter.GiftViewHolder>() {

    interface GiftAdapterListener {
        fun onGiftChosen(giftItem: ShopItem)
    }

    private val inflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GiftViewHolder {
        return GiftViewHolder(inflater.inflate(R.layout.item_gift, parent, false))
    }

    /**
     * The adapter has no setter for gifts, so positions map straight onto the list given at
     * construction, and showing other gifts needs a new adapter.
     */
    override fun onBindViewHolder(holder: GiftViewHolder, position: Int) {
        holder.bind(gifts[position])
    }

    override fun getItemCount(): Int {
        return gifts.size
    }

    inner class GiftViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val imageView: NetworkImage = itemView.findViewById(R.id.giftImage)
        private val priceView: TextView = itemView.findViewById(R.id.giftPrice)

        fun bind(gift: ShopItem) {
            imageView.setImageUrl(gift.image)
            priceView.text = gift.price.toString()
            // The click listener is set again on each bind, so a recycled row reports the gift it
            // shows now, not the one it first showed.
            itemView.setOnClickListener { listener.onGiftChosen(gift) }
        }
    }
}
