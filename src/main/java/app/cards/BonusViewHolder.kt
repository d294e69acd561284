/*
 * A RecyclerView holder that shows a bonus offer with a live countdown to its end time. A tap
 * opens the purchase screen, using the bonus's sku when it has one. bind() cancels any earlier
 * timer before starting a new one, because a recycled holder would otherwise keep writing another
 * bonus's time. When the countdown finishes, a BonusEvent carrying null is posted on the default
 * EventBus.
 */
package app.cards

import android.content.Context
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.dialogs.DateFormatter
import app.events.BonusEvent
import app.resids.StringIds2
import app.resids.ViewIds
import com.alvira.datingapp.storage.model.BonusInfo
import com.alvira.datingapp.views.PurchaseActivity
import org.greenrobot.eventbus.EventBus

class BonusViewHolder (val context: Context, v: View) : RecyclerView.ViewHolder(v) {

  private val titleView = v.findViewById<TextView>(ViewIds.bonusTitle)
  private val text1View = v.findViewById<TextView>(ViewIds.bonusText)
  private val timerView = v.findViewById<TextView>(ViewIds.bonusTimer)
  private var bonus: BonusInfo?=null
  /**
   * One timer per holder. It is cancelled on every rebind.
   */
  private var countDownTimer: CountDownTimer?=null

  init {
    v.setOnClickListener { onPurchaseClick(it) }
  }

  private fun onPurchaseClick(view: View) {
    bonus?.let {
      // A null or empty sku falls back to the generic purchase screen.
      if (!TextUtils.isEmpty(it.sku)) PurchaseActivity.startWithSku(context,it.sku!!) else PurchaseActivity.start(context)
    }
  }

  fun bind(bonus: BonusInfo) {
    this.bonus = bonus
    // Every space becomes a line break, so "Double Coins" is shown on two lines.
    titleView.text = bonus.title.replace(" ","\n")
    text1View.text = bonus.text1
    countDownTimer?.cancel()
    if(bonus.endMillis > System.currentTimeMillis()) {
      // For example, an end time 90 000 ms ahead starts a 90 000 ms timer that ticks every 1000 ms
      // and relabels the view on each tick.
      val expireMillis = bonus.endMillis-System.currentTimeMillis()
      timerView.text = context.getString(StringIds2.bonusTimerLabel) + "\n" + DateFormatter.formatRemainingTime(expireMillis)
      countDownTimer = object:CountDownTimer(expireMillis, 1000) {
        override fun onTick(millisUntilFinished: Long) {
          timerView.text = context.getString(StringIds2.bonusTimerLabel) + "\n" + DateFormatter.formatRemainingTime(millisUntilFinished)
        }
        override fun onFinish() {
          EventBus.getDefault().post(BonusEvent(null))
        }
      }
      countDownTimer?.start()
      timerView.visibility = View.VISIBLE
    } else {
      // An already expired bonus hides the timer, starts no countdown and posts no event.
      timerView.visibility = View.GONE
    }
  }

}
