/*
 * Lets the user pick a GIF in the Giphy dialog and hands it back as a shop item. It first loads
 * shop items of type GIF and uses the first one as a template. The template is filled with the
 * chosen GIF's id, slug, search text and image address, then passed to the listener. If no GIF
 * item comes back, no dialog is shown.
 */
package app.cards

import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import app.repo.ResultCallback
import app.repo.ShopRepository
import com.alvira.datingapp.storage.model.ShopItem
import com.alvira.datingapp.storage.model.enums.ShopItemType
import com.giphy.sdk.core.models.Media
import com.giphy.sdk.ui.GPHContentType
import com.giphy.sdk.ui.Giphy
import com.giphy.sdk.ui.views.GiphyDialogFragment

class GifPicker (val activity: FragmentActivity) {

  fun pickGif (listener:GifSelectionListener) {
    val repository = ShopRepository(activity)
    repository.getShopItems(ShopItemType.GIF, object:ResultCallback<List<ShopItem>>() {
      override fun onReceive(data:List<ShopItem>) {
        if (data.isNotEmpty()) {
          // Only the first item is used; any others are ignored.
          val item = data[0]
          // Giphy is configured on every call, before the dialog is created.
          Giphy.configure(activity , "YOUR_API_KEY")
          val dialog = GiphyDialogFragment.newInstance()

          dialog.gifSelectionListener = object : GiphyDialogFragment.GifSelectionListener {
            override fun onGifSelected(media:Media  , searchText:String? , selectedContentType: GPHContentType) {
              // A selection with an empty id is ignored, and the listener is not called.
              if (! TextUtils.isEmpty(media.id )) {
                item.image= "https://media.giphy.com/media/" + media.id + "/giphy.gif"
                item.giphyId = media.id
                // A null slug or null search text is stored as "".
                item.giphySlug = if (media.slug != null) media.slug.toString() else ""
                item.giphySearch = if (searchText != null) searchText else ""
                // The same ShopItem object is changed in place, so a later pick overwrites these
                // fields.
                listener.onShopItemSelected(item)
              }
            }

            override fun onDismissed(selectedContentType: GPHContentType) {}
          }
          dialog.show(activity.getSupportFragmentManager() , "giphy_dialog")
        }
      }
    })
  }
}
