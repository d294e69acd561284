package purchase

import android.app.Activity
import app.billing.GooglePurchaseHandler
import app.billing.PurchaseHandler
import app.billing.PurchaseListener
import app.dialogs.DialogUtils.DialogFactory
import app.repo.PurchaseRepository
import app.repo.ResultCallback
import com.alvira.datingapp.network.response.model.PaymentMethod
import com.alvira.datingapp.network.response.model.PurchaseInfo
import com.alvira.datingapp.storage.model.PurchasePack
import com.alvira.datingapp.storage.model.User

/**
 * Runs the coin shop for a screen: the backend's pack info, priced and bought through the Google
 * Play handler, shown on the view. Without a view it only finishes purchases left unconsumed
 * whenever its activity resumes.
 */
class PurchaseHelper(private val activity: Activity, private val view: PurchaseView?) : PurchaseListener {
    private val handler: PurchaseHandler = GooglePurchaseHandler(activity, PaymentMethod.getDefaultPlayMethod())
    private var info: PurchaseInfo? = null
    private var user: User? = null

    fun setUser(user: User) {
        this.user = user
    }

    /** Loads the packs (with an sku, the backend also offers that pack) and their store prices. */
    fun loadPacks(sku: String) {
        view?.setLoadingState(true)
        PurchaseRepository(activity).fetchPackInfo(object : ResultCallback<PurchaseInfo>() {
            override fun onFirstResult(data: PurchaseInfo) {
                info = data
                handler.loadPacks(data.packs, this@PurchaseHelper)
            }

            override fun onStart() = onPacksLoadFailed()
        }, sku)
    }

    fun purchase(type: String, pack: PurchasePack, coins: Int) {
        // Only Google Play has a store handler.
        if (type != PaymentMethod.METHOD_GOOGLE) return
        view?.onDialogVisibilityChanged(true)
        handler.launchPurchase(pack, coins)
    }

    fun onResume() = handler.checkForPurchases()

    fun onPause() = handler.release()

    override fun onPacksLoaded(packs: ArrayList<PurchasePack>) {
        val info = info ?: return
        view?.setLoadingState(false)
        view?.showPacks(packs, info.methods, info.image, info.text, info.textColor)
    }

    override fun onPacksLoadFailed() {
        view?.setLoadingState(false)
        showError()
    }

    override fun onPurchaseFinished(error: Boolean) {
        view?.onDialogVisibilityChanged(false)
        if (error) showError()
    }

    override fun onCoinsAdded(coinCount: Int) {
        view?.hideLoadingDialog()
        view?.onPurchaseCompleted(coinCount)
    }

    private fun showError() {
        if (view != null && !activity.isFinishing) DialogFactory.showAlertDialog(activity)
    }
}
