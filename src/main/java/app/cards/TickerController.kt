/*
 * Rotates short ticker items through a two-slot view and keeps already-shown items in a draggable
 * history list. Loaded tickers are queued in visibleTickers; showNextTicker binds the head and
 * starts a RotationTimer. When that timer finishes it moves the head into historyTickers and shows
 * the next one. When the queue is empty, it cycles through arranged history items and asks for
 * more. Loads that bring nothing usable retry through LoadDelayTimer with growing delays. The
 * started flag gates loads, timers and rotation, and loading allows one request at a time.
 */
package app.cards

import android.content.Context
import android.os.Build
import android.os.CountDownTimer
import android.text.Html
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.TickerAdapter
import app.enums2.Destination
import app.repo.ResultCallback
import app.repo.TickerRepository
import app.resids.R
import app.utils.CollectionUtils
import com.alvira.datingapp.storage.model.Ticker
import com.alvira.datingapp.storage.model.ViewSettings
import com.alvira.datingapp.widgets.NetworkImage

/**
 * topY and bottomY are only passed on to HistoryDragListener; topView is hidden while a ticker is
 * shown at the top.
 */
class TickerController(
    private val context: Context,
    private val settings: ViewSettings,
    private val tickerView: View,
    val historyContainer: View,
    topY: Float,
    bottomY: Float,
    private val topView: View?,
    private val listener: TickerListener
) {
    fun interface TickerListener {
        fun onTicker(ticker: Ticker)
    }

    /**
     * Two slots alternate, so each new ticker is drawn into the hidden slot before the other one
     * is hidden.
     */
    private val topTicker: View
    private val bottomTicker: View
    private var started = false
    private var loading = false
    private val loader: TickerRepository
    private var rotationTimer: CountDownTimer? = null
    private var delayTimer: CountDownTimer? = null
    /**
     * The head of visibleTickers is the next or current ticker; historyTickers holds the newest
     * item at index 0.
     */
    private val visibleTickers: MutableList<Ticker> = ArrayList()
    private val historyTickers: MutableList<Ticker> = ArrayList()
    /**
     * When the DISCOVERY tab is absent, tickers pointing there are dropped on load.
     */
    private var discoveryEnabled = true
    private var intervalUnits = 0
    private var historyDrag: HistoryDragListener? = null
    private var historyAdapter: TickerAdapter? = null

    /**
     * Only the head of the visible queue is opened, so while a history item is showing with an
     * empty queue, a tap does nothing.
     */
    private fun onTickerClicked(view: View) {
        if (visibleTickers.size > 0) {
            showTicker(visibleTickers[0])
        }
    }

    private fun showTicker(ticker: Ticker) {
        historyDrag?.collapse()
        listener.onTicker(ticker)
    }

    /**
     * Does nothing while stopped, so a retry never outlives stop().
     */
    private fun startLoadDelay(reload: Boolean) {
        if (started) {
            if (delayTimer != null) {
                delayTimer!!.cancel()
            }
            // One delay timer at a time; each retry waits one more unit of 5000 ms (the third 15 s),
            // and a load that brings tickers resets the units to 0.
            delayTimer = LoadDelayTimer(++intervalUnits * 5000L, reload)
            delayTimer!!.start()
        }
    }

    /**
     * The history panel can stay visible without a current ticker, but only if its adapter already
     * has items.
     */
    fun updateVisibility() {
        if (started && visibleTickers.isNotEmpty()) {
            val tickerTop = settings.isTickerTop()
            if (tickerTop && topView != null) {
                topView.visibility = View.GONE
            }
            tickerView.visibility = View.VISIBLE
            historyContainer.visibility = if (settings.tickerHistory()) View.VISIBLE else View.GONE
        } else {
            topView?.visibility = View.VISIBLE
            tickerView.visibility = View.GONE
            historyContainer.visibility = if (settings.tickerHistory() &&
                    historyAdapter?.itemCount ?: 0 > 0
            ) View.VISIBLE else View.GONE
        }
    }


    private fun bindTicker(ticker: Ticker) {
        // If the top slot is hidden it is filled and the bottom one hidden; otherwise the reverse,
        // so the slots swap on every call.
        val newTickerView = if (topTicker.visibility == View.GONE) topTicker else bottomTicker
        val oldTickerView = if (topTicker.visibility == View.GONE) bottomTicker else topTicker
        val tickerText = newTickerView.findViewById<TextView>(R.id.ticker_text)
        // Compact HTML mode is used from Android N onward, and the one-argument form before that.
        val text =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(
                ticker.text,
                Html.FROM_HTML_MODE_COMPACT
            ) else Html.fromHtml(ticker.text)
        tickerText.text = text
        val tickerImage = newTickerView.findViewById<NetworkImage>(R.id.ticker_image)
        tickerImage.setImageUrl(ticker.image)
        oldTickerView.visibility = View.GONE
        newTickerView.visibility = View.VISIBLE
    }

    //starts rotating the tickers, loading them first if none are there
    fun start() {
        // Calling start again while started does nothing; reload=true makes the first loaded batch
        // show at once.
        if (!started) {
            started = true
            loading = false
            if (visibleTickers.isNotEmpty()) {
                showNextTicker()
            } else {
                loadTickers(true)
            }
            updateVisibility()
        }
    }

    fun collapseHistory() {
        historyDrag?.collapse()
    }

    /**
     * Only cancels timers; both lists are kept, so start() resumes from visibleTickers.
     */
    fun stop() {
        if (started) {
            started = false
            if (rotationTimer != null) {
                rotationTimer!!.cancel()
                rotationTimer = null
            }
            if (delayTimer != null) {
                delayTimer!!.cancel()
                delayTimer = null
            }
        }
    }

    private inner class RotationTimer(
        interval: Long,
        //whether the ticker was taken from the visible list
        private val isFirst: Boolean,
        //ticker representing currently visible item
        private val ticker: Ticker
    ) : CountDownTimer(
        interval,
        interval
    ) {
        //do nothing here
        override fun onTick(millisUntilFinished: Long) {

        }

        //rotate to show next item, or load more
        override fun onFinish() {
            // Only a ticker taken from the visible list leaves it for the history; one shown from
            // the history is already there.
            if (isFirst && visibleTickers.isNotEmpty()) {
                // The list change and notifyItemInserted(0) must match, so the adapter shows the
                // ticker at the top.
                visibleTickers.removeAt(0)
                historyTickers.add(0, ticker)
                historyAdapter?.notifyItemInserted(0)
            }
            // Scrolls the history to its newest entry.
            historyContainer.findViewById<LinearLayout>(R.id.history_content)
                ?.findViewById<RecyclerView>(R.id.history_list)
                ?.scrollToPosition(0)
            //after removing ticker from visible list, try and show next
            //visible ticker or first history ticker
            showNextTicker()
        }

    }

    private inner class LoadDelayTimer(interval: Long, private val reload: Boolean) : CountDownTimer(
        interval,
        interval,
    ) {
        override fun onTick(millisUntilFinished: Long) {
        }

        override fun onFinish() {
            loadTickers(reload)
        }
    }

    /**
     * The onStart override also schedules a delayed retry and clears loading, which lets a later
     * load run.
     */
    fun loadTickers(reload: Boolean) {
        if (started && !loading) {
            loading = true
            loader.getTicker(object : ResultCallback<List<Ticker>>() {
                override fun onStart() {
                    updateVisibility()
                    startLoadDelay(reload)
                    loading = false
                }

                override fun onReceive(data: List<Ticker>) {
                    var loaded = false
                    for (ticker in data) {
                        // Every ticker is kept except DISCOVERY ones while that tab is disabled.
                        if (ticker.view != Destination.DISCOVERY || discoveryEnabled) {
                            loaded = true
                            visibleTickers.add(ticker)
                        }
                    }
                    // Keeping anything resets the retry delay to one unit. Only reloads show a
                    // ticker here; a prefetch (reload=false) leaves the running rotation to reach
                    // the new items.
                    if (loaded) {
                        intervalUnits = 0
                        if (reload) {
                            showNextTicker()
                        }
                    } else {
                        // Nothing usable arrived, so another attempt waits one unit longer.
                        startLoadDelay(reload)
                    }
                    updateVisibility()
                    loading = false
                }
            })
        }
    }

    /**
     * A queued ticker is marked new so its timer moves it into history; a history ticker is only
     * redisplayed. With fewer than 3 queued, including the one shown, more are fetched in the
     * background. With nothing anywhere, the views are hidden and a reload is requested.
     */
    fun showNextTicker() {
        if (started) {
            var ticker: Ticker? = null
            var isNew = false
            if (visibleTickers.isNotEmpty()) {
                ticker = visibleTickers[0]
                isNew = true
            } else if (historyTickers.isNotEmpty()) {
                ticker = CollectionUtils.arranged(historyTickers)[0]
            }
            if (ticker != null) {
                if (visibleTickers.size < 3) {
                    loadTickers(false)
                }
                bindTicker(ticker)
                // Example: secondsToShow 7 gives a 7000 ms timer; the previous timer is cancelled
                // so only one rotation runs.
                val interval = (1000 * ticker.secondsToShow).toLong()
                if (rotationTimer != null) {
                    rotationTimer!!.cancel()
                }
                rotationTimer = RotationTimer(interval, isNew, ticker)
                rotationTimer!!.start()
            } else {
                updateVisibility()
                loadTickers(true)
            }
        }
    }

    init {
        topTicker = tickerView.findViewById(R.id.ticker_first)
        bottomTicker = tickerView.findViewById(R.id.ticker_second)
        loader = TickerRepository(context)
        discoveryEnabled = settings.getViewTabs().indexOf(Destination.DISCOVERY) >= 0
        val tickerTop = settings.isTickerTop()
        // A top ticker gets a transparent background; a bottom one uses the dark or light style
        // color.
        val tickerBackground = ContextCompat.getColor(
            context, (
                    if (tickerTop) android.R.color.transparent
                    else if (settings.isDarkStyle()) R.color.ticker_background_dark
                    else R.color.ticker_background_light))
        topTicker.setBackgroundColor(tickerBackground)
        bottomTicker.setBackgroundColor(tickerBackground)
        // The text color is only overridden for a bottom ticker in light style.
        if (!tickerTop && !settings.isDarkStyle()) {
            topTicker.findViewById<TextView>(R.id.ticker_text)
                .setTextColor(ContextCompat.getColor(context, R.color.ticker_text_color))
            bottomTicker.findViewById<TextView>(R.id.ticker_text)
                .setTextColor(ContextCompat.getColor(context, R.color.ticker_text_color))
        }
        val onTickerClick = View.OnClickListener { onTickerClicked(it) }
        topTicker.setOnClickListener(onTickerClick)
        bottomTicker.setOnClickListener(onTickerClick)
        // historyTickers is handed to the adapter, and RotationTimer notifies it after each
        // insertion; history taps go through showTicker, which also collapses the panel.
        if (settings.tickerHistory()) {

            //create drag listener for history container
            historyDrag = HistoryDragListener(
                historyContainer, topY, bottomY,
                settings.isTickerBottom()
            )

            val historyList = historyContainer.findViewById<LinearLayout>(R.id.history_content)
                .findViewById<RecyclerView>(R.id.history_list)
            historyList.layoutManager = LinearLayoutManager(context)
            historyAdapter = TickerAdapter(
                context,
                historyTickers,
                settings.isDarkStyle(),
                object :
                    TickerListener {
                    override fun onTicker(ticker: Ticker) {
                        showTicker(ticker)
                    }
                })

            historyList.adapter = historyAdapter
        } else {
            // With history off, historyDrag and historyAdapter stay null and every use of them is
            // skipped.
            historyContainer.visibility = View.GONE
        }
    }
}
