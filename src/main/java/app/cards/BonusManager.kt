/*
 * Loads ad info, picks one bonus offer from it, saves that offer as JSON in shared preferences and
 * shows the matching dialog on the host activity. loadAndShow fetches the ad info.
 * preparePackageThenShow then walks the ad's SKUs until it finds a purchase pack or runs out of
 * SKUs, and only then builds the offer, saves it and displays it. displayBonus reads the saved
 * offer back, so the save must happen first. Every save posts a BonusEvent. For young accounts a
 * countdown calls loadAndShow again when it runs out.
 */
package app.cards

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.CountDownTimer
import android.text.TextUtils
import com.alvira.datingapp.storage.model.AdInfo
import com.alvira.datingapp.storage.model.BonusInfo
import com.alvira.datingapp.storage.model.PurchasePack
import com.alvira.datingapp.storage.model.enums.Ad
import com.alvira.datingapp.storage.model.enums.BonusType
import com.google.gson.Gson
import com.google.gson.JsonParser
import app.events.BonusEvent
import app.dialogs.DialogUtils
import app.repo.PurchaseRepository
import app.repo.ResultCallback
import app.repo.UserRepository
import app.core.App
import org.greenrobot.eventbus.EventBus
import kotlin.math.max

class BonusManager(private val host: Activity) {

    private val userRepo = UserRepository(host)
    /**
     * Non-null only while a countdown is pending; the null check in loadAndShow stops a second
     * countdown from starting.
     */
    private var timer: CountDownTimer? = null

    fun loadAndShow(fromEmail: Boolean = false) {
        userRepo.fetchAdInfo(object : ResultCallback<AdInfo>() {
            override fun onFirstResult(ad: AdInfo) {
                preparePackageThenShow(ad, fromEmail)
                val age = ad.accAgeSec
                // Accounts aged 0 to 121 seconds get a repeat load at the 122-second mark, but
                // never sooner than 5 seconds: age 100 waits 22 s, and age 120 waits max(2, 5) = 5
                // s, so 5000 ms.
                if ((0L..121L).contains(age) && timer == null) {
                    val waitMs = max(122 - ad.accAgeSec, 5L) * 1000
                    timer = BonusCountdownTimer(this@BonusManager, waitMs)
                    timer?.start()
                }
            }
        })
    }

    private fun preparePackageThenShow(ad: AdInfo, fromEmail: Boolean, index: Int = 0, pack: PurchasePack? = null) {
        // The walk ends once a pack is found or every SKU has been tried; an ad with no SKUs
        // builds its offer at once with a null pack.
        if (index >= ad.skus.size || pack != null) {
            showBonusDialog(ad, pack)
            displayBonus(fromEmail)
            return
        }

        PurchaseRepository(host).getPackBySku(ad.skus[index], object : ResultCallback<PurchasePack?>() {
            override fun onStart() {
                preparePackageThenShow(ad, fromEmail, index + 1, null)
            }

            override fun onFirstResult(newPack: PurchasePack?) {
                if (newPack != null) {
                    preparePackageThenShow(ad, fromEmail, index, newPack)
                } else {
                    preparePackageThenShow(ad, fromEmail, index + 1, null)
                }
            }
        })
    }

    private fun showBonusDialog(ad: AdInfo, pack: PurchasePack?) {
        // With a priority ad type or no pack, the offer is coins when bonusPercent is positive.
        // Otherwise it is an email confirmation when isDoi is false, hasEmail is true and fewer
        // than 5 prompts were counted. Otherwise there is no offer.
        var bonusInfo = if (ad.type.prio || pack == null) {
            var temp: BonusInfo? = null
            if (ad.bonusPercent > 0) {
                temp = BonusInfo()
                temp.type = BonusType.BONUS_COINS
            } else if (!ad.isDoi && ad.hasEmail && App.get(host).emailPromptCount() < 5) {
                temp = BonusInfo()
                temp.type = BonusType.EMAIL_CONFIRM
            }
            temp
        } else {
            // This overwrites the ad's type, so the FOOTBALL check below sees CENT99 on this path.
            ad.type = Ad.CENT99
            BonusInfo().apply {
                type = BonusType.SPECIAL_PACKAGE
                sku = pack.sku
                this.pack = pack
            }
        }

        // A null offer skips the filling but is still saved below, which clears any stored offer.
        bonusInfo?.let {
            it.bonusPercent = ad.bonusPercent
            if (ad.durationSecs > 0) {
                // End time is absolute: a 3600 s duration saved at time t expires at t + 3,600,000
                // ms.
                it.endMillis = System.currentTimeMillis() + ad.durationSecs * 1000
            }
            it.image = ad.image ?: ""
            it.title = ad.getTitle(host)
            it.text1 = ad.getText1(host)
            it.text2 = ad.getText2(host)
            it.text3 = ad.getText3(host)
            if (ad.type == Ad.FOOTBALL) {
                it.footballMatch = ad.football
            }
            if (it.pack != null) {
                it.updateTextWithPackage(host)
            }
        }

        BonusStore.saveBonus(host, bonusInfo)
    }

    /**
     * Works from whatever offer is stored and not yet expired, not from a parameter; a finishing
     * activity gets no dialog.
     */
    fun displayBonus(allowEmailDialog: Boolean) {
        val bonusInfo = BonusStore.loadBonus(host)
        if (host.isFinishing || bonusInfo == null) return

        val finish = DialogInterface.OnDismissListener {
            val app = App.get(host)
            app.setLastPromptMillis(System.currentTimeMillis())
            app.commit()
            DialogUtils.showTipDialog(host)
        }
        // The dismiss hook stamps the prompt time and then shows the tip dialog, but it is
        // attached only inside the promo window.
        val finishListener = if (isInPromoWindow()) finish else null

        if (bonusInfo.type == BonusType.EMAIL_CONFIRM) {
            // Email prompts stop after 5 and appear only when the caller allows them; loadAndShow
            // passes its fromEmail flag here.
            if (App.get(host).emailPromptCount() >= 5 || !allowEmailDialog) return
            DialogUtils.showEmailVerifyDialog(host, finishListener)
        } else if (bonusInfo.footballMatch != null) {
            // Match results get no dismiss hook, so showing one never updates the prompt time.
            DialogUtils.showMatchResultDialog(host, bonusInfo.bonusPercent, bonusInfo.footballMatch!!)
        } else {
            DialogUtils.showBonusDialog(host, bonusInfo, false, null, finishListener)
        }
    }

    private fun isInPromoWindow(): Boolean {
        val now = System.currentTimeMillis()
        val start = 1668384000000L
        val end = 1668816000001L
        // Both must hold: the clock is inside the fixed [start, end) range, and more than
        // 86,400,000 ms, one day, has passed since the last stamped prompt.
        return now in start until end && System.currentTimeMillis() - App.get(host).lastPromptMillis() > 86400000L
    }

    private class BonusCountdownTimer(
        private val manager: BonusManager,
        delayMs: Long
    ) : CountDownTimer(delayMs, 1000) {
        override fun onTick(millisUntilFinished: Long) {
        }

        /**
         * The timer field is cleared before loadAndShow so that call can start a fresh countdown;
         * it runs with fromEmail false, so no email dialog follows.
         */
        override fun onFinish() {
            manager.timer?.cancel()
            manager.timer = null
            manager.loadAndShow()
        }
    }

    companion object BonusStore {
        private const val BONUS_INFO = "bonusItemNew"
        private const val PREF_NAME = "BonusPrefs"

        fun loadBonus(ctx: Context): BonusInfo? {
            val json = prefs(ctx).getString(BONUS_INFO, "")
            if (TextUtils.isEmpty(json)) return null

            val info = Gson().fromJson(JsonParser().parse(json).asJsonObject, BonusInfo::class.java)
            // An endMillis of 0 or less means no expiry. An expired offer is erased, which also
            // posts a null BonusEvent, and null is returned.
            return if (info.endMillis <= 0 || info.endMillis > System.currentTimeMillis()) {
                info
            } else {
                saveBonus(ctx, null)
                null
            }
        }

        fun saveBonus(ctx: Context, bonusInfo: BonusInfo?) {
            // Null is stored as an empty string, which loadBonus reads back as no offer.
            val json = if (bonusInfo != null) Gson().toJson(bonusInfo) else ""
            val editor = prefs(ctx).edit()
            editor.putString(BONUS_INFO, json)
            editor.apply()
            EventBus.getDefault().post(BonusEvent(bonusInfo))
        }

        fun prefs(ctx: Context): SharedPreferences {
            return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        }
    }
}
