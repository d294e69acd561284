/*
 * Dialog for one shop item (ghost, booster or icebreaker) that shows its price and either an
 * Activate button or a live countdown until the user's current period for that type ends. onCreate
 * reads the stored end time for the item's type, picks the styling, and passes the time to
 * applyExpiry, which switches the button between the two states. A successful activation feeds the
 * server's end time back into applyExpiry. The companion show opens the dialog for the first item
 * of a type.
 */
package app.dialog

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import app.dialogs.DateFormatter
import app.dialogs.DialogUtils
import app.repo.ResultCallback
import app.repo.ShopRepository
import app.repo.UserRepository
import app.resids.Drawable2
import app.resids.LayoutIds
import app.resids.StringIds2
import app.resids.ViewIds
import com.alvira.datingapp.network.response.ErrorCodes
import com.alvira.datingapp.network.response.model.ActivateShopItemResponse
import com.alvira.datingapp.storage.model.ShopItem
import com.alvira.datingapp.storage.model.enums.ShopItemType
import com.alvira.datingapp.views.PurchaseActivity

class ActivateItemDialog(context: Context, private val item: ShopItem) : ViewSettingsDialog(context) {

    private val actionButton: AppCompatButton by lazy { findViewById(ViewIds.btn_activate) }
    private val titleView: TextView by lazy { findViewById(ViewIds.txt_price) }
    private val iconView: ImageView by lazy { findViewById(ViewIds.img_coin) }
    private val container: LinearLayout by lazy { findViewById(ViewIds.layout_container) }
    private val badgeView: ImageView by lazy { findViewById(ViewIds.img_item) }
    private val subtitleView: TextView by lazy { findViewById(ViewIds.txt_subtitle) }
    private val descriptionView: TextView by lazy { findViewById(ViewIds.txt_description) }

    /**
     * Holds the running timer so it can be cancelled before a new one starts, keeping at most one
     * timer writing the button text.
     */
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView; requesting a window feature after the content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(LayoutIds.dialog_activate_item)

        // viewSettings is assigned inside super.onCreate, so this line has to follow that call.
        iconView.setImageResource(viewSettings.coinIcon)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val currentUser = UserRepository(context).getCurrentUser()
        // Zero means no active period. It stays zero when there is no user or the type is not one
        // of the three listed, so the Activate button is shown.
        var expiresAt = 0L
        if (currentUser != null) {
            when (item.type) {
                ShopItemType.BOOSTER -> expiresAt = currentUser.boosterEnd
                ShopItemType.ICEBREAKER -> expiresAt = currentUser.icebreaker
                ShopItemType.GHOST -> expiresAt = currentUser.ghost
                else -> {}
            }
        }

        // Every type other than GHOST or BOOSTER gets the icebreaker styling.
        when (item.type) {
            ShopItemType.GHOST -> {
                container.setBackgroundResource(Drawable2.bg_ghost)
                badgeView.setImageResource(Drawable2.ic_ghost)
                descriptionView.setText(StringIds2.ghost_description)
                subtitleView.setText(StringIds2.ghost_subtitle)
                actionButton.background = ContextCompat.getDrawable(context, Drawable2.btn_ghost)
            }
            ShopItemType.BOOSTER -> {
                container.setBackgroundResource(Drawable2.bg_booster)
                badgeView.setImageResource(Drawable2.ic_booster)
                descriptionView.setText(StringIds2.booster_description)
                subtitleView.setText(StringIds2.booster_subtitle)
                actionButton.background = ContextCompat.getDrawable(context, Drawable2.btn_booster)
            }
            else -> {
                container.setBackgroundResource(Drawable2.bg_icebreaker)
                badgeView.setImageResource(Drawable2.ic_icebreaker)
                descriptionView.setText(StringIds2.icebreaker_description)
                subtitleView.setText(StringIds2.icebreaker_subtitle)
                actionButton.background = ContextCompat.getDrawable(context, Drawable2.btn_icebreaker)
            }
        }

        titleView.text = item.price.toString()
        applyExpiry(expiresAt)
    }

    private fun applyExpiry(expiryTime: Long) {
        // Example: with expiryTime 90,000 ms ahead, active is true, the button is disabled, and it
        // counts down from about 90 seconds.
        val active = expiryTime > System.currentTimeMillis()
        actionButton.isEnabled = !active
        if (active) {
            val remaining = expiryTime - System.currentTimeMillis()
            actionButton.text = DateFormatter.formatCountdown(remaining)
            actionButton.setOnClickListener(null)
            // Cancels an earlier timer so two timers never update the same button.
            countDownTimer?.cancel()
            countDownTimer = object : CountDownTimer(remaining, 1000L) {
                // Re-checks the same timestamp. Once it has passed, the else branch restores the
                // Activate button. If it has not quite passed, a short timer starts again.
                override fun onFinish() {
                    applyExpiry(expiryTime)
                }

                // Called about every 1000 ms with the time left.
                override fun onTick(millisUntilFinished: Long) {
                    actionButton.text = DateFormatter.formatCountdown(millisUntilFinished)
                }
            }.start()
        } else {
            // Reached on first display of an expired item or from onFinish after the timer has
            // ended, so there is no live timer to cancel.
            countDownTimer = null
            actionButton.setText(StringIds2.activate)
            actionButton.setOnClickListener { activateItem() }
        }
    }

    private fun activateItem() {
        ShopRepository(context).activateShopItem(item, object : ResultCallback<ActivateShopItemResponse>() {
            override fun onFirstResult(data: ActivateShopItemResponse) {
                // The returned endTime starts the countdown. If it is not in the future, the
                // button stays clickable.
                applyExpiry(data.endTime)
            }

            override fun onErrors(codes: List<Int>) {
                // A shortage of coins opens the purchase screen. Any other error codes show a
                // generic alert.
                if (codes.contains(ErrorCodes.NOT_ENOUGH_COINS.errorNumber)) {
                    context.startActivity(PurchaseActivity.LAUNCHER.createIntent(context))
                } else {
                    DialogUtils.DialogFactory.showAlertDialog(context)
                }
            }

            override fun onException(exception: Exception?) {
                DialogUtils.DialogFactory.showRequestError(context, exception)
            }
        })
    }

    companion object {
        fun show(context: Context, type: ShopItemType) {
            ShopRepository(context).getShopItems(type, object : ResultCallback<List<ShopItem>>() {
                override fun onFirstResult(data: List<ShopItem>) {
                    // Only the first item is used. An empty list, error codes or an exception all
                    // end with no dialog shown.
                    if (data.isNotEmpty()) {
                        ActivateItemDialog(context, data[0]).show()
                    }
                }

                override fun onErrors(codes: List<Int>) {}

                override fun onException(exception: Exception?) {}
            })
        }
    }
}
