/*
 * Builds and shows the app's dialogs, from plain alerts to custom layouts for bonuses, payments,
 * gifts, email checks, match search and rating, all as functions on the companion object. Simple
 * alerts all go through buildDialog, and most named dialogs and aliases are thin wrappers over it.
 * Custom dialogs share one pattern: a titleless Dialog inflated from a layout and filled with
 * findViewById, dismissed by a tap outside, sized full width by content height, then shown. Some
 * dialogs start repository requests or timers, and these are stopped in the dismiss listener, so
 * late callbacks do not touch a closed dialog.
 */
package app.dialogs

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.GiftAdapter
import app.adapters.PaymentMethodAdapter
import app.cards.GifSelectionListener
import app.cards.RegistrationValidator
import app.errors.PaymentException
import app.repo.ChatRepository
import app.repo.ResultCallback
import app.repo.ShopRepository
import app.repo.UserRepository
import app.core.App
import com.alvira.datingapp.R
import com.alvira.datingapp.network.response.model.PaymentMethod
import com.alvira.datingapp.storage.model.BonusInfo
import com.alvira.datingapp.storage.model.FootballMatch
import com.alvira.datingapp.storage.model.ShopItem
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.ShopItemType
import com.alvira.datingapp.views.PurchaseActivity
import com.alvira.datingapp.widgets.CircleCountdown
import com.alvira.datingapp.widgets.CountdownListener
import com.alvira.datingapp.widgets.NetworkImage
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import java.util.Calendar
import kotlin.random.Random

/**
 * Holds no state of its own; every entry point is on the companion object, so callers use
 * DialogUtils.showX(...) without an instance.
 */
abstract class DialogUtils {

    /**
     * The companion is named DialogFactory, so the same functions can also be reached as
     * DialogUtils.DialogFactory.showX(...).
     */
    companion object DialogFactory {
        /**
         * Used by showBonusDialog, which runs it when the close label is tapped or when the bonus
         * countdown finishes while the activity is still running.
         */
        interface ActionCallback {
            public fun onAction() 
        }

        /**
         * Gets the text of the chosen row in showChoiceDialog, not its index.
         */
        interface ItemPickListener {
            public fun onItemPicked(item: String)
        }

        /**
         * Gets the picked day formatted in the FRONTEND_DATE_SHORT form, the same form
         * showDatePicker parses its input in.
         */
        interface DatePickListener {
            public fun onDateChosen(date: String)
        }

        interface PaymentMethodListener {
            public fun onPaymentMethodChosen(method: PaymentMethod)
        }

        /**
         * Used by showMatchSearchDialog; cancel() runs on every dismissal, including after
         * onMatchAccepted or onMatchTimeout, so implementations must accept it following either
         * one.
         */
        interface MatchDialogListener {
            public fun onMatchAccepted(user: User)
            public fun onMatchTimeout()
            public fun cancel()
        }

        /**
         * Any failure while building or showing, such as a bad resource id or a context that can
         * no longer show windows, is caught and logged, and no dialog appears. A button is added
         * only when its id is non-null and above 0, so the default 0 means "no button". A button
         * with a null action still dismisses the dialog when tapped.
         */
        public fun buildDialog(context: Context, titleResId: Int, messageResId: Int, positiveResId: Int? = 0, positiveAction: DialogInterface.OnClickListener? = null, negativeResId: Int? = 0, negativeAction: DialogInterface.OnClickListener? = null, neutralResId: Int? = 0, neutralAction: DialogInterface.OnClickListener? = null, isCancelable: Boolean = true) {
            try {
                val alertDialogBuilder = AlertDialog.Builder(context).setTitle(context.getString(titleResId)).setMessage(context.getString(messageResId))
                
                if (positiveResId != null && positiveResId > 0) {
                    alertDialogBuilder.setPositiveButton(positiveResId, positiveAction)
                }
                
                // The negative button and the cancel listener below are set up separately: a
                // negativeAction with a negativeResId of 0 gives no button, yet it still runs when
                // the dialog is cancelled.
                if (negativeResId != null && negativeResId  > 0) {
                    alertDialogBuilder.setNegativeButton(negativeResId, negativeAction)
                }
                
                // Cancelling the dialog is reported to the negative listener as well
                if (negativeAction != null) {
                    alertDialogBuilder.setOnCancelListener { d ->
                        negativeAction.onClick(d, DialogInterface.BUTTON_NEGATIVE)
                    }
                }
                
                if (neutralResId != null && neutralResId > 0) {
                    alertDialogBuilder.setNeutralButton(neutralResId, neutralAction)
                }
                
                // With isCancelable false, back presses and taps outside do not close the dialog,
                // so it closes only through its buttons.
                alertDialogBuilder.setCancelable(isCancelable)
                alertDialogBuilder.show()
            } catch (e: Exception) {
                Log.e("DialogUtils", "Cannot create Dialog: $e")
            }
        }

        /**
         * Generic error alert: OK only closes it, and the neutral button opens support through
         * NavigationHelper.
         */
        public fun showAlertDialog(context: Context) {
            buildDialog(context, R.string.error_title, R.string.error_text, R.string.ok, neutralResId = R.string.support, neutralAction = DialogInterface.OnClickListener { _, _ ->
                NavigationHelper.openSupport(context)
            })
        }

        /**
         * Help is the positive button and opens help. Cancel is given no action, so it only closes
         * the dialog, and cancelling triggers no callback.
         */
        public fun showWarningDialog(context: Context) {
            buildDialog(context, R.string.warning_title, R.string.warning_text, R.string.help, DialogInterface.OnClickListener { _, _ ->
                NavigationHelper.openHelp(context)
            }, R.string.cancel)
        }

        public fun showInfoDialog(context: Context) {
            buildDialog(context, R.string.info_title, R.string.info_text, R.string.ok)
        }

        /**
         * The arguments are positional, so the zeros and nulls turn off the negative and neutral
         * buttons, and the final false makes the dialog non-cancelable. The user can leave it only
         * through Retry, which opens the store.
         */
        public fun showRetryDialog(context: Context) {
            buildDialog(context, R.string.retry_title, R.string.retry_text, R.string.retry, DialogInterface.OnClickListener { _, _ ->
                NavigationHelper.openStore(context)
            }, 0, null, 0, null, false)
        }

        public fun showNotifyDialog(context: Context) {
            buildDialog(context, R.string.notify_title, R.string.notify_text, R.string.ok)
        }

        /**
         * Only the OK button reaches blockListener; Cancel and cancelling close the dialog and
         * report nothing.
         */
        public fun showBlockConfirm(context: Context, blockListener: DialogInterface.OnClickListener) {
            buildDialog(context, R.string.block_title, R.string.block_text, R.string.ok, blockListener, R.string.cancel)
        }

        /**
         * cancelListener gets both the Cancel tap and a back press or outside tap, as which =
         * BUTTON_NEGATIVE, because buildDialog also wires it as the cancel listener.
         */
        public fun showDeleteConfirm(context: Context, deleteListener: DialogInterface.OnClickListener, cancelListener: DialogInterface.OnClickListener) {
            buildDialog(context, R.string.delete, R.string.delete_text, R.string.delete, deleteListener, R.string.cancel, cancelListener)
        }

        /**
         * Like showDeleteConfirm, dismissing without a choice is reported to cancelListener as
         * "don't save".
         */
        public fun showSaveConfirm(context: Context, saveListener: DialogInterface.OnClickListener, cancelListener: DialogInterface.OnClickListener) {
            buildDialog(context, R.string.save_title, R.string.save_text, R.string.save, saveListener, R.string.dont_save, cancelListener)
        }

        /**
         * A non-blank frontendDate is parsed into the calendar so the picker opens on it; a blank
         * one opens on today's month and day, 25 years earlier.
         */
        public fun showDatePicker(context: Context, frontendDate: String, listener: DatePickListener) {
            val calendar = Calendar.getInstance()
            if (!frontendDate.isBlank()) {
                calendar.timeInMillis = DateFormatter.parseDate(frontendDate, DateFormatType.FRONTEND_DATE_SHORT)
            } else {
                // Without a date the picker starts 25 years back
                calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 25)
            }
            val year = calendar.get(Calendar.YEAR)
            // Calendar months are zero-based, the same as DatePickerDialog uses, so they pass
            // through without adjustment.
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            // The calendar instance is reused: the picked day is set with time at 00:00:00, then
            // formatted back into the same short frontend form the input used.
            val dateListener = DatePickerDialog.OnDateSetListener { _, pickedYear, pickedMonth, pickedDay ->
                calendar.set(pickedYear, pickedMonth, pickedDay, 0, 0, 0)
                listener.onDateChosen(DateFormatter.formatDate(context, calendar.timeInMillis, DateFormatType.FRONTEND_DATE_SHORT))
            }
            DatePickerDialog(context, dateListener, year, month, day).show()
        }

        /**
         * Shows one row per string in buttons, in list order; tapping a row reports that row's
         * text and closes the list.
         */
        public fun showChoiceDialog(context: Context, title: String, buttons: ArrayList<String>, listener: ItemPickListener) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(title)
            val choices = buttons.toTypedArray()
            builder.setItems(choices) { _, which ->
                if (which < choices.size) {
                    listener.onItemPicked(choices[which])
                }
            }
            builder.create().show()
        }

        /**
         * Does nothing if the activity is already finishing, since a dialog cannot be shown for
         * it. canClose decides whether the close label is visible; a tap outside still dismisses
         * the dialog either way.
         */
        public fun showBonusDialog(activity: Activity, info: BonusInfo, canClose: Boolean, action: ActionCallback? = null, dismiss: DialogInterface.OnDismissListener? = null) {
            if (activity.isFinishing) {
                return
            }
            val dialog = Dialog(activity)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_bonus)
            dialog.setCanceledOnTouchOutside(true)
            dialog.findViewById<AppCompatTextView>(R.id.bonus_title).text = info.title
            dialog.findViewById<AppCompatTextView>(R.id.bonus_text1).text = info.text1
            dialog.findViewById<AppCompatTextView>(R.id.bonus_text2).text = info.text2
            dialog.findViewById<MaterialButton>(R.id.bonus_button).text = info.text3
            // If info.image is empty, the image view is hidden instead of loading.
            dialog.findViewById<NetworkImage>(R.id.bonus_image).setImageUrlOrHide(info.image)

            var timer: CountDownTimer? = null
            // A countdown runs only when the bonus end lies in the future. For example, an end 90
            // 000 ms ahead gives a timer of 90 000 ms ticking about once per second, and the label
            // shows the remaining time formatted by DateFormatter.
            if (info.endMillis > System.currentTimeMillis()) {
                val countDown: TextView = dialog.findViewById(R.id.bonus_countdown)
                timer = object : CountDownTimer(info.endMillis - System.currentTimeMillis(), 1000) {
                    // When time runs out the bonus is treated like a close: the callback runs and
                    // the dialog is dismissed, unless the activity is finishing by then.
                    override fun onFinish() {
                        if (!activity.isFinishing) {
                            action?.onAction()
                            dialog.dismiss()
                        }
                    }

                    override fun onTick(millisUntilFinished: Long) {
                        if (!activity.isFinishing) {
                            countDown.text = DateFormatter.formatCountdown(millisUntilFinished)
                        }
                    }
                }
                timer.start()
            } else {
                // When the bonus has no time left, the countdown and its label are both hidden,
                // and no timer exists for the dismiss listener to cancel.
                dialog.findViewById<TextView>(R.id.bonus_countdown).visibility = View.GONE
                dialog.findViewById<TextView>(R.id.bonus_countdown_label).visibility = View.GONE
            }
            val close = dialog.findViewById<TextView>(R.id.bonus_close)
            if (canClose) {
                close.setOnClickListener(View.OnClickListener {
                    action?.onAction()
                    dialog.dismiss()
                })
            } else {
                close.visibility = View.GONE
            }
            // With a sku the purchase screen opens on that product; without one, the plain
            // purchase screen opens. In both cases the dialog closes without running action.
            dialog.findViewById<MaterialButton>(R.id.bonus_button).setOnClickListener(View.OnClickListener {
                if (!TextUtils.isEmpty(info.sku)) {
                    PurchaseActivity.launchWithSku(activity, info.sku)
                } else {
                    PurchaseActivity.launch(activity)
                }
                dialog.dismiss()
            })
            // Every way of closing (button, close label, outside tap, timer) passes through here,
            // so the timer is cancelled and the caller's dismiss listener is forwarded exactly
            // once per dismissal.
            dialog.setOnDismissListener { d ->
                timer?.cancel()
                dismiss?.onDismiss(d)
            }
            // Full width, height of the content.
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.show()
        }

        /**
         * A single-column grid, which is effectively a vertical list. Choosing a method reports it
         * and then closes the dialog. Closing without a choice reports nothing.
         */
        public fun showPaymentMethodDialog(context: Context, methods: List<PaymentMethod>, listener: PaymentMethodListener) {
            val dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_list)
            dialog.setCanceledOnTouchOutside(true)
            val recyclerView: RecyclerView = dialog.findViewById(R.id.recycler_view)
            recyclerView.layoutManager = GridLayoutManager(context, 1)
            val adapter = PaymentMethodAdapter(context, methods, object : PaymentMethodAdapter.OnMethodChosenListener {
                override fun onMethodChosen(method: PaymentMethod) {
                    listener.onPaymentMethodChosen(method)
                    dialog.dismiss()
                }
            })
            recyclerView.adapter = adapter
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.show()
        }

        /**
         * Gift items load asynchronously from ShopRepository, so the dialog appears only after
         * onReceive runs, and only if at least one gift came back. With an empty result nothing is
         * shown and the listener is never called.
         */
        public fun showGiftDialog(context: Context, listener: GifSelectionListener) {
            ShopRepository(context).getShopItems(ShopItemType.GIFT, object : ResultCallback<List<ShopItem>>() {
                override fun onReceive(data: List<ShopItem>) {
                    showGiftList(data)
                }

                fun showGiftList(data: List<ShopItem>) {
                    if (data.isNotEmpty()) {
                        val dialog = Dialog(context)
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        dialog.setContentView(R.layout.dialog_list)
                        dialog.setCanceledOnTouchOutside(true)
                        val recyclerView: RecyclerView = dialog.findViewById(R.id.recycler_view)
                        // Gifts are laid out three per row.
                        recyclerView.layoutManager = GridLayoutManager(context, 3)
                        recyclerView.adapter = GiftAdapter(context, data, object : GiftAdapter.GiftAdapterListener {
                            override fun onGiftChosen(giftItem: ShopItem) {
                                listener.onShopItemSelected(giftItem)
                                dialog.dismiss()
                            }
                        })
                        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        dialog.show()
                    }
                }
            })
        }

        /**
         * A PaymentException gets the informational dialog; any other exception, and a null one,
         * gets the generic error alert with its support button.
         */
        public fun showRequestError(context: Context, e: Exception?) {
            if (e == null || e !is PaymentException) {
                showAlertDialog(context)
            } else {
                showInfoDialog(context)
            }
        }

        /**
         * Requires a signed-in user, because getCurrentUser() is force-unwrapped and would throw
         * otherwise. Returns early if the activity is finishing.
         */
        public fun showEmailVerifyDialog(activity: Activity, dismiss: DialogInterface.OnDismissListener?) {
            if (activity.isFinishing) {
                return
            }
            val dialog = Dialog(activity)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_email_verify)
            dialog.setCanceledOnTouchOutside(true)
            dialog.setOnDismissListener(dismiss)
            
            val app = App.from(activity)
            // The app data is reloaded before pendingCount is read, so the number shown reflects
            // the latest data.
            app.reload()
            val pendingCount = app.pendingCount()
            
            val repository = UserRepository(activity)
            val user = repository.getCurrentUser()!!
            dialog.findViewById<AppCompatTextView>(R.id.verify_email).text = user.email
            // The count placeholder in the text is replaced by the number, e.g. a count of 3 turns
            // the placeholder into "3". When the count is 0 or less, the line is hidden below.
            dialog.findViewById<AppCompatTextView>(R.id.verify_count_text).text = activity.getString(R.string.verify_pending_text).replace(activity.getString(R.string.placeholder_count), pendingCount.toString())
            if (pendingCount <= 0) {
                dialog.findViewById<AppCompatTextView>(R.id.verify_count_text).visibility = View.GONE
            }
            val confirmButton: MaterialButton = dialog.findViewById(R.id.verify_resend_button)
            val confirmSuccess: AppCompatTextView = dialog.findViewById(R.id.verify_resend_success)
            confirmSuccess.visibility = View.GONE
            // Resending is one-shot per dialog: the button is disabled and its listener removed,
            // so repeated taps cannot send more mails. The success text appears straight away,
            // since no result callback is passed.
            confirmButton.setOnClickListener { view ->
                repository.resendConfirmMail(null)
                confirmButton.isEnabled = false
                confirmButton.setOnClickListener(null)
                confirmSuccess.visibility = View.VISIBLE
            }
            
            val changeEmail: MaterialButton = dialog.findViewById(R.id.verify_change_button)
            val changeSuccess: AppCompatTextView = dialog.findViewById(R.id.verify_change_success)
            val emailView: AppCompatEditText = dialog.findViewById(R.id.verify_email_input)
            val emailWrapper: TextInputLayout = dialog.findViewById(R.id.verify_email_layout)
            changeSuccess.visibility = View.GONE
            // The address is checked locally first. Only an empty error list leads to a save, and
            // a local error with no matching message (resource id 0 or less) leaves the form
            // unchanged.
            changeEmail.setOnClickListener { view ->
                val errors = RegistrationValidator.validateEmail(emailView.text.toString())
                if (errors.isEmpty()) {
                    // The in-memory user gets the new email before the request, and the button
                    // stays disabled until one of the three callbacks re-enables it.
                    user.email = emailView.text.toString()
                    changeEmail.isEnabled = false
                    repository.saveUser(user, object: ResultCallback<User>() {
                        override fun onReceive(data: User) {
                            changeSuccess.visibility = View.VISIBLE
                            changeEmail.isEnabled = true
                        }

                        // Server error codes are mapped to a message on the input field when one
                        // exists, otherwise the generic error alert is shown.
                        override fun onErrors(codes: List<Int>) {
                            val resId = RegistrationValidator.emailErrorResId(codes)
                            if (resId > 0) {
                                emailWrapper.error = activity.getString(resId)
                            } else {
                                showAlertDialog(activity)
                            }
                            changeEmail.isEnabled = true
                        }

                        // The base handling runs first. The error dialog is skipped once the
                        // activity is finishing, but the button is re-enabled in either case.
                        override fun onException(e: Exception?) {
                            super.onException(e)
                            if (!activity.isFinishing) {
                                showRequestError(activity, e)
                            }
                            changeEmail.isEnabled = true
                        }
                    })
                } else {
                    val resId = RegistrationValidator.emailErrorResId(errors)
                    if (resId > 0) {
                        emailWrapper.error = activity.getString(resId)
                    }
                }
            }
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.show()
        }

        public fun showMatchResultDialog(context: Context, matchRate: Int, match: FootballMatch) {
            val dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_match_result)
            dialog.setCanceledOnTouchOutside(true)
            // The rate plus "%\n" replaces the percent placeholder, so a rate of 72 inserts "72%"
            // followed by a line break.
            dialog.findViewById<AppCompatTextView>(R.id.text).text = context.getString(R.string.match_result).replace(context.getString(R.string.match_percent), (matchRate.toString() + "%\n"))
            dialog.findViewById<AppCompatTextView>(R.id.home_score).text = match.home.goals.toString()
            dialog.findViewById<AppCompatTextView>(R.id.away_score).text = match.away.goals.toString()
            // The user's side is shown in gold: the away score when the user's country matches the
            // away team, otherwise the home score, including when it matches neither team.
            dialog.findViewById<AppCompatTextView>(if (match.userCountry == match.away.country) R.id.away_score else R.id.home_score).setTextColor(ContextCompat.getColor(context, R.color.gold))
            dialog.findViewById<NetworkImage>(R.id.firstTeamIcon).setImageUrl(match.home.flag)
            dialog.findViewById<NetworkImage>(R.id.secondTeamIcon).setImageUrl(match.away.flag)
            // In dark style the background image is swapped for its dark variant.
            if (App.from(context).viewSettings().isDarkStyle()) {
                dialog.findViewById<AppCompatImageView>(R.id.background).setImageResource(R.drawable.heart_match_dark)
            }
            // The close button also opens the purchase screen before dismissing, while a tap
            // outside only dismisses.
            dialog.findViewById<Button>(R.id.close).setOnClickListener(View.OnClickListener {
                PurchaseActivity.launch(context)
                dialog.dismiss()
            })
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.show()
        }

        public fun showTipDialog(context: Context) {
            val dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_chat_tip)
            dialog.setCanceledOnTouchOutside(true)
            // The tip text goes through LegalTextHelper.highlightCoins before display.
            dialog.findViewById<AppCompatTextView>(R.id.tip_text).text = LegalTextHelper.highlightCoins(context, context.getString(R.string.chat_tip))
            if (App.from(context).viewSettings().isDarkStyle()) {
                dialog.findViewById<AppCompatImageView>(R.id.background).setImageResource(R.drawable.heart_match_dark)
            }
            dialog.findViewById<Button>(R.id.button).setOnClickListener(View.OnClickListener {
                dialog.dismiss()
            })
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.show()
        }

        /**
         * Flow: the spinner starts, and loadCandidates is given two callbacks. The list callback
         * cycles candidate images, and the single-user callback reveals the match and runs a
         * 5-second countdown before accepting. Any dismissal stops the countdown and both handlers
         * and calls listener.cancel().
         */
        public fun showMatchSearchDialog(context: Context, listener: MatchDialogListener) {
            val dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_match_search)
            dialog.setCanceledOnTouchOutside(true)
            val countdown: CircleCountdown = dialog.findViewById(R.id.countdown)
            val textView: AppCompatTextView = dialog.findViewById(R.id.search_text)
            val image: NetworkImage = dialog.findViewById(R.id.image)
            textView.setText(R.string.online_user_search)
            // cycleHandler drives the image cycling and revealHandler the delayed reveal; they are
            // separate so the reveal can stop the cycling without cancelling itself.
            val cycleHandler = Handler(Looper.getMainLooper())
            val revealHandler = Handler(Looper.getMainLooper())
            dialog.setOnDismissListener { d ->
                countdown.cancelCountdown()
                cycleHandler.removeCallbacksAndMessages(null)
                revealHandler.removeCallbacksAndMessages(null)
                listener.cancel()
            }
            countdown.startSpin()
            ChatRepository(context).loadCandidates(object : ResultCallback<User>() {
                // Random.nextInt(1, 7) yields 1 to 6, so the delay is 1000 to 6000 ms. Cycling is
                // stopped first, so the final image is not replaced after the blink.
                override fun onFirstResult(user: User) {
                    // Reveal the found user after a random delay of one to six seconds
                    revealHandler.postDelayed({
                        cycleHandler.removeCallbacksAndMessages(null)
                        AnimationHelper.blink(context, image)
                        textView.setText(R.string.online_user_found)
                        // After 5000 ms with the dialog still open, the user is accepted and the
                        // dialog closes. Dismissing earlier cancels this countdown in the dismiss
                        // listener.
                        countdown.startCountdown(5000L, object: CountdownListener {
                            override fun onCountdownFinished() {
                                listener.onMatchAccepted(user)
                                dialog.dismiss()
                            }
                        })
                    }, Random.nextInt(1, 7) * 1000L)
                }

                // In this callback, onStart ends the search: pending reveals, cycling and the
                // countdown are stopped, the dialog closes and a timeout is reported.
                override fun onStart() {
                    cycleHandler.removeCallbacksAndMessages(null)
                    revealHandler.removeCallbacksAndMessages(null)
                    countdown.cancelCountdown()
                    dialog.dismiss()
                    listener.onMatchTimeout()
                }
            }, object : ResultCallback<List<User>>() {
                // Each first list result restarts cycling on cycleHandler; cycleImages clears that
                // handler first, so only one cycle is ever pending.
                override fun onFirstResult(users: List<User>) {
                    cycleImages(cycleHandler, image, users)
                }
            })
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.show()
        }

        // Shows a random user every 800 ms until the handler's callbacks are removed
        private fun cycleImages(handler: Handler, image: NetworkImage, users: List<User>) {
            // Clearing first keeps a repeated call from starting a second, parallel cycle.
            handler.removeCallbacksAndMessages(null)
            // Picks a random user from the list; the list must not be empty, because indexing [0]
            // of an empty shuffled list throws.
            image.bindUser(users.shuffled()[0])
            handler.postDelayed({ cycleImages(handler, image, users) }, 800)
        }

        /**
         * No turns the prompt off for good. Maybe only closes it, leaving later prompts allowed.
         * Rate works only after the user has touched a rating above 0.
         */
        public fun showRateDialog(context: Context) {
            val dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_rate)
            dialog.setCanceledOnTouchOutside(true)
            val noButton: TextView = dialog.findViewById(R.id.no)
            val maybeButton: TextView = dialog.findViewById(R.id.maybe)
            val rateButton: TextView = dialog.findViewById(R.id.rate)
            val ratingBar: RatingBar = dialog.findViewById(R.id.ratingBar)
            // Set only by user input on the rating bar, so a rating set from code never enables
            // the Rate button.
            var rateSelected = false
            noButton.setOnClickListener { view ->
                val app = App.from(context)
                app.settings().canShowDialog = false
                app.saveSettings()
                dialog.dismiss()
            }
            maybeButton.setOnClickListener { view -> dialog.dismiss() }
            rateButton.setOnClickListener { view ->
                if (rateSelected) {
                    val app = App.from(context)
                    app.settings().canShowDialog = false
                    // The float rating is truncated, e.g. 3.5 stars is stored as 3. It is saved
                    // locally and sent through UserRepository, and ratings of 4 or more also open
                    // the store.
                    app.settings().rating = ratingBar.rating.toInt()
                    app.saveSettings()
                    dialog.dismiss()
                    UserRepository(context).rateUser(app.settings().rating)
                    if (app.settings().rating >= 4) {
                        NavigationHelper.openStore(context)
                    }
                }
            }
            // The gold text color marks the Rate button as active once a real rating exists.
            ratingBar.onRatingBarChangeListener = RatingBar.OnRatingBarChangeListener { _, rating, fromUser ->
                if (fromUser && rating > 0) {
                    rateSelected = true
                    rateButton.setTextColor(ContextCompat.getColor(context, R.color.gold))
                }
            }
            // The texts contain a placeholder that is replaced by the app name
            dialog.findViewById<TextView>(R.id.title).text = Regex(context.getString(R.string.placeholder_app_name)).replace(context.getString(R.string.rate_title), context.getString(R.string.app_name))
            // Every occurrence is replaced, and the placeholder string itself is read as a regular
            // expression pattern.
            dialog.findViewById<TextView>(R.id.rate_text).text = Regex(context.getString(R.string.placeholder_app_name)).replace(context.getString(R.string.rate_text), context.getString(R.string.app_name))
            rateButton.text = Regex(context.getString(R.string.placeholder_app_name)).replace(context.getString(R.string.rate_button), context.getString(R.string.app_name))
            dialog.show()
        }

        /**
         * Opens the system details screen for this app, addressed by a "package:" URI built from
         * the package name.
         */
        public fun openAppSettings(activity: Activity) {
            activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)))
        }

        /**
         * Opens the system location settings screen.
         */
        public fun openLocationSettings(activity: Activity) {
            activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }

        // The names the screens call these dialogs by
        public fun showRating(context: Context) = showRateDialog(context)
        public fun showErrorDialog(context: Context) = showAlertDialog(context)
        public fun showErrors(context: Context) = showAlertDialog(context)
        /**
         * All three exception aliases route through showRequestError, so the PaymentException
         * split applies to each of them.
         */
        public fun showExceptionDialog(context: Context, e: Exception?) = showRequestError(context, e)
        public fun showException(context: Context, e: Exception?) = showRequestError(context, e)
        public fun showError(context: Context, e: Exception?) = showRequestError(context, e)
        public fun showBlockDialog(context: Context, blockListener: DialogInterface.OnClickListener) = showBlockConfirm(context, blockListener)
        public fun showSaveChangesDialog(context: Context, saveListener: DialogInterface.OnClickListener, cancelListener: DialogInterface.OnClickListener) = showSaveConfirm(context, saveListener, cancelListener)
        public fun showUnavailableDialog(context: Context) = showInfoDialog(context)
        /**
         * This resolves to the non-cancelable retry dialog, whose only button opens the store.
         */
        public fun showUpdateDialog(context: Context) = showRetryDialog(context)
        /**
         * Both detection names show the same warning dialog, whose positive button opens help.
         */
        public fun showDetectionStoppedDialog(context: Context) = showWarningDialog(context)
        public fun showDetectionErrorDialog(context: Context) = showWarningDialog(context)
    }
}
