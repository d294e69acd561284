/*
 * Shows a list of Ticker items, each as a network image plus text parsed from HTML, and passes a
 * tapped row's Ticker to listener. The text colour is chosen once from highlighted, so every row
 * shares it. Each holder keeps the Ticker it last bound, and the click handler reads that Ticker.
 */
package app.adapters

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.cards.TickerController
import app.resids.ColorResources
import app.resids.LayoutIds
import app.resids.ViewIds
import com.alvira.datingapp.storage.model.Ticker
import com.alvira.datingapp.widgets.NetworkImage

class TickerAdapter(val context: Context, tickers: List<Ticker>, private val highlighted: Boolean, val listener: TickerController.TickerListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val tickers: List<Ticker> = tickers
    /**
     * This is a colour resource id, not a colour value. It is turned into a colour with
     * ContextCompat on each bind.
     */
    private val textColor: Int = if (!highlighted) ColorResources.ticker_default else ColorResources.highlighted

    override fun getItemCount(): Int = tickers.size

    override fun getItemId(position: Int): Long = position.toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TickerHolder {
        val view: View = inflater.inflate(LayoutIds.ticker_item, parent, false)
        return TickerHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindTicker(holder as TickerHolder, position)
    }

    fun bindTicker(holder: TickerHolder, position: Int) {
        holder.bind(tickers[position])
    }

    inner class TickerHolder(v: View) : RecyclerView.ViewHolder(v) {
        private var ticker: Ticker? = null
        private val titleView: TextView = v.findViewById(ViewIds.ticker_text)
        private val image: NetworkImage = v.findViewById(ViewIds.ticker_image)

        init {
            v.setOnClickListener { onItemClick(this, this@TickerAdapter, it) }
        }

        private fun onItemClick(holder: TickerHolder, adapter: TickerAdapter, view: View) {
            // A row tapped before it has been bound carries no ticker, so nothing reaches the
            // listener.
            val ticker: Ticker = holder.ticker ?: return
            adapter.listener.onTicker(ticker)
        }

        /**
         * Every field is reset on each bind, so a recycled row never shows the image, colour or
         * text of an earlier ticker.
         */
        fun bind(ticker: Ticker) {
            this.ticker = ticker
            image.setImageUrl(ticker.image)
            titleView.setTextColor(ContextCompat.getColor(context, textColor))
            val htmlText = ticker.text
            // The flag-taking fromHtml exists from API level N onward. Compact mode separates
            // block elements with single line breaks. Older devices fall back to the deprecated
            // one-argument form.
            titleView.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(htmlText, Html.FROM_HTML_MODE_COMPACT)
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(htmlText)
            }
        }
    }
}
