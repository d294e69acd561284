package app.cards

import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import app.repo.ResultCallback
import app.repo.ShopRepository
import com.alvira.datingapp.storage.model.ShopItem
import com.alvira.datingapp.storage.model.enums.ShopItemType
import com.giphy.sdk.core.models.Media
import app.resources.d_2
import app.resources.m_2
import u4.X_2

class GifPicker (val activity: FragmentActivity) {

  fun pickGif (listener:GifSelectionListener) {
    val repository = ShopRepository(activity)
    repository.getShopItems(ShopItemType.GIF, object:ResultCallback<List<ShopItem>>() {
      override fun onReceive(data:List<ShopItem>) {
        // Only the first GIF shop item is used. An empty list opens no dialog.
        if (data.isNotEmpty()) {
          val item = data[0]
          m_2.c(activity , "YOUR_API_KEY")
          val dialog = X_2.b()

          dialog.J2(object : X_2.b_2 {
            override fun a(media:Media  , searchText:String? , selectedContentType: d_2) {
              // Selections with an empty media id are dropped, so the listener is never called for
              // them.
              if (! TextUtils.isEmpty(/* str = */ media.id )) {
                item.image= "https://media.giphy.com/media/" + media.id + "/giphy.gif"
                item.giphyId = media.id
                // A null slug or null search text is stored as an empty string.
                item.giphySlug = if (media.slug != null) media.slug.toString() else ""
                item.giphySearch = if (searchText != null) searchText else ""
                listener.onGifSelected(item)
              }
            }

            override fun b(selectedContentType: d_2) {}
          })
          dialog.e2(activity.getSupportFragmentManager() , "giphy_dialog")
        }
      }
    })
  }
}
