/*
 * Shows a list of coin purchase packs in a RecyclerView, each row with its coin count, any bonus
 * over the default count, the price and an icon. One flag picks between two row layouts and two
 * icon sets. The adapter passes that flag to every holder, which uses it to find the matching
 * views. Taps go from a row to the pack its holder last bound, and then to the shared listener.
 */
package app.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.resids.LayoutIds
import app.resids.StringIds
import app.resids.StringIds2
import app.resids.ViewIds
import com.alvira.datingapp.storage.model.PurchasePack
import kotlin.math.ceil

interface PackClickListener {
    fun onPackClicked(pack: PurchasePack)
}

class PurchasePackAdapter(
    private val activity: Activity,
    private val packs: List<PurchasePack>,
    private val listener: PackClickListener,
    private val useAltLayout: Boolean
) : RecyclerView.Adapter<PurchasePackAdapter.PurchasePackViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(activity)
    /**
     * Six image resource ids in each set, later given to setImageResource. The alternate layout
     * gets its own set.
     */
    private val coinIcons: List<Int> = if (useAltLayout) {
        listOf(
            StringIds.coinPackAlt1, StringIds.coinPackAlt2, StringIds.coinPackAlt3,
            StringIds.coinPackAlt4, StringIds.coinPackAlt5, StringIds.coinPackAlt6
        )
    } else {
        listOf(
            StringIds.coinPack1, StringIds.coinPack2, StringIds.coinPack3,
            StringIds.coinPack4, StringIds.coinPack5, StringIds.coinPack6
        )
    }
    /**
     * None for an empty packs list. With several packs it picks the one just past the middle:
     * 4 packs gives ceil(2.0) = 2 (the third), 5 packs gives ceil(2.5) = 3 (the fourth).
     */
    private var selectedPack: PurchasePack? = if (packs.size <= 1) packs.getOrNull(0) else packs[ceil(packs.size / 2.0f).toInt()]

    /**
     * Every row uses the same layout, so viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PurchasePackViewHolder {
        val layout = if (useAltLayout) LayoutIds.itemPurchasePackAlt else LayoutIds.itemPurchasePack
        val view = inflater.inflate(layout, parent, false)
        return PurchasePackViewHolder(activity, view, listener, useAltLayout)
    }

    override fun onBindViewHolder(holder: PurchasePackViewHolder, position: Int) {
        // Icons are aligned to the end of the list, so the last pack always gets the last icon
        val iconIndex = (coinIcons.size - packs.size + position).coerceAtLeast(0)
        val iconRes = coinIcons[iconIndex.coerceAtMost(coinIcons.size - 1)]
        holder.bind(packs[position], iconRes)
    }

    override fun getItemCount(): Int = packs.size

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * notifyDataSetChanged rebinds every visible row.
     */
    fun setSelectedPack(purchasePack: PurchasePack) {
        selectedPack = purchasePack
        notifyDataSetChanged()
    }

    class PurchasePackViewHolder(
        private val context: android.content.Context,
        v: View,
        private val listener: PackClickListener,
        private val useAltLayout: Boolean
    ) : RecyclerView.ViewHolder(v) {

        /**
         * Stays null until bind runs, so a tap before the first bind does nothing.
         */
        private var pack: PurchasePack? = null

        private val defaultCoinsText: TextView = v.findViewById(
            if (useAltLayout) ViewIds.altDefaultCoins else ViewIds.defaultCoins
        )
        private val coinsText: TextView = v.findViewById(
            if (useAltLayout) ViewIds.altCoins else ViewIds.coins
        )
        /**
         * Only the alternate layout has a bonus text view. The default layout shows bonusBadge
         * instead, which is null in the alternate layout.
         */
        private val bonusText: TextView? = if (useAltLayout) {
            v.findViewById(ViewIds.altBonus)
        } else {
            null
        }
        private val priceText: TextView = v.findViewById(
            if (useAltLayout) ViewIds.altPrice else ViewIds.price
        )
        private val bonusBadge: View? = if (useAltLayout) null else v.findViewById(ViewIds.infoBadge)
        private val iconView: ImageView = v.findViewById(
            if (useAltLayout) ViewIds.altIcon else ViewIds.icon
        )

        init {
            v.setOnClickListener { view: View -> onItemClick(view) }
        }

        /**
         * Reads the pack at click time, so a recycled holder reports the pack it was most recently
         * bound to.
         */
        private fun onItemClick(view: View) {
            pack?.let { listener.onPackClicked(it) }
        }

        fun bind(pack: PurchasePack, imageRes: Int) {
            this.pack = pack
            val defaultCoins = pack.defaultCoins
            val coins = pack.coins
            // For example, 120 coins with 100 default gives a bonus of 20, so the default count
            // and bonus text are shown. A bonus of zero or less hides both.
            val bonus = coins - defaultCoins
            val hasBonus = bonus > 0

            defaultCoinsText.visibility = if (hasBonus) View.VISIBLE else View.GONE
            bonusText?.visibility = if (hasBonus) View.VISIBLE else View.GONE

            if (hasBonus) {
                // The coin count is followed by the localized unit word.
                defaultCoinsText.text = "${pack.defaultCoins} ${coinsText.context.getString(StringIds2.coins)}"
                if (bonusText != null) {
                    val template = context.getString(StringIds2.bonusTemplate)
                    val placeholder = context.getString(StringIds2.bonusPlaceholder)
                    // Replaces each case-sensitive match of the placeholder in the template with
                    // the bonus number.
                    bonusText.text = template.replace(placeholder, bonus.toString(), false)
                }
            }
            // Set on every bind, with or without a bonus, so a recycled row never keeps an old
            // count.
            coinsText.text = "${pack.coins} ${coinsText.context.getString(StringIds2.coins)}"
            priceText.text = "${pack.price} ${pack.currency}"
            // The badge is shown only when viewInfo is exactly the string "1".
            bonusBadge?.visibility = if (pack.viewInfo == "1") View.VISIBLE else View.GONE
            iconView.setImageResource(imageRes)
        }
    }
}
