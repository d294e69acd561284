package purchase

import com.alvira.datingapp.network.response.model.PaymentMethod
import com.alvira.datingapp.storage.model.PurchasePack

/** The shop screen PurchaseHelper drives. */
interface PurchaseView {
    fun setLoadingState(isLoading: Boolean)
    fun showPacks(
        packs: ArrayList<PurchasePack>,
        methods: ArrayList<PaymentMethod>,
        headerImage: String,
        headerText: String,
        headerTextColor: String
    )
    /** The store's purchase flow opens (true) or ends without coins (false). */
    fun onDialogVisibilityChanged(visible: Boolean)
    /** The backend has credited a purchase. */
    fun hideLoadingDialog()
    fun onPurchaseCompleted(coins: Int)
}
