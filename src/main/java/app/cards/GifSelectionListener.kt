package app.cards

import com.alvira.datingapp.storage.model.ShopItem

/** Hands on the shop item of a GIF picked in GifPicker or a gift picked in the gift dialog. */
interface GifSelectionListener {
    fun onShopItemSelected(shopItem: ShopItem)
}
