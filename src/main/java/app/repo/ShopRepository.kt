/*
 * Activates shop items using the user's free items or coins, and keeps a local, flattened copy of
 * the shop catalogue. getShopItems reads the local table by type and fetches the catalogue only
 * when that table is empty. ShopItemsListener then replaces the table through replaceShopItems and
 * reads again without fetching. flattenItems reduces the nested server tree to priced leaf items
 * that have a type. ActivateItemListener writes the new coin count and timed effects back to the
 * current user.
 */
package app.repo

import android.content.Context
import com.alvira.datingapp.network.request.ActivateShopItemReq
import com.alvira.datingapp.network.request.GetShopItemsReq
import com.alvira.datingapp.network.response.ErrorCodes
import com.alvira.datingapp.network.response.ResponseListener
import com.alvira.datingapp.network.response.model.ActivateShopItemResponse
import com.alvira.datingapp.storage.db.AppDatabase
import com.alvira.datingapp.storage.model.ShopItem
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.ShopItemType
import dao.DaoShopItem

class ShopRepository(context: Context) : BaseRepository(context) {
    fun activateShopItem(item: ShopItem, callback: ResultCallback<Any?>) {
        // Items that cannot be activated return without calling the callback.
        if (!item.canActivate()) {
            return
        }
        execute {
            val repo = UserRepository(context)
            // The current user must already be stored; the !! assertion throws otherwise.
            val user: User = repo.getCurrentUser()!!
            // consumeFreeItem is tried first. Only if it returns false is the coin balance
            // compared with the price, e.g. 50 coins buy an item priced 50 but not one priced 60.
            if (user.consumeFreeItem(item) || user.coinsCount >= item.price) {
                ActivateShopItemReq(
                    context,
                    item
                ).call(ActivateItemListener(user, repo, callback))
            } else {
                callback.dispatchErrors(
                    listOf(
                        ErrorCodes.NOT_ENOUGH_COINS.errorNumber
                    )
                )
            }
        }
    }

    /**
     * ShopItemsListener passes fetch=false for the re-read after a replace, so an empty result
     * after a fresh fetch does not start another request.
     */
    fun getShopItems(type: ShopItemType, callback: ResultCallback<Any?>, fetch: Boolean = true) {
        execute {
            val db: DaoShopItem = AppDatabase.get(context).shopItemDao
            val items: List<ShopItem> = db.getByType(type)
            // Ask the server only when nothing is cached yet
            if (items.isEmpty() && fetch) {
                // items is passed as the fallback, and it is always empty here, since the fetch
                // only runs on an empty table.
                GetShopItemsReq(context).call(ShopItemsListener(this, type, callback, items))
            } else {
                callback.dispatchResult(items)
            }
        }
    }

    // Collects the purchasable leaf items; children without a type inherit the parent's
    private fun flattenItems(items: List<ShopItem>, parent: ShopItem? = null): List<ShopItem> {
        val all: MutableList<ShopItem> = ArrayList()
        for (item in items) {
            val type = item.type
            if (type != null && type.isGame) {
                // Game items lose their children, so they are kept as a single leaf when priced,
                // or skipped otherwise.
                item.items = emptyList()
            }
            if (item.price > 0 && item.items.isEmpty()) {
                // Only the direct parent's type is inherited. An untyped parent passes on nothing,
                // so its untyped children are dropped.
                if (item.type == null && parent != null) {
                    item.type = parent.type
                }
                if (item.type != null) {
                    all.add(item)
                }
                continue
            }
            // Priced items with children are not added themselves, only their children. Example: a
            // GHOST parent priced 100 with an untyped child priced 10 yields only the child, typed
            // GHOST.
            if (item.items.isNotEmpty()) {
                all.addAll(flattenItems(item.items, item))
            }
        }

        return all
    }

    fun replaceShopItems(original: List<ShopItem>) {
        execute {
            val db: DaoShopItem = AppDatabase.get(context).shopItemDao
            // The whole table is replaced, so items of every type are swapped, not only the type
            // that was requested.
            db.deleteAll()
            db.insertAll(flattenItems(original))
        }
    }

    class ActivateItemListener(
        private val user: User, private val repo: UserRepository,
        private val callback: ResultCallback<Any?>
    ) : ResponseListener<ActivateShopItemResponse> {
        override fun onFinish(result: ActivateShopItemResponse) {
            // The server's coin count replaces the local one, and only GHOST or ICEBREAKER results
            // set an end time.
            user.coinsCount=result.coinCount
            if (result.type === ShopItemType.GHOST) {
                user.ghost=result.endTime
            } else if (result.type === ShopItemType.ICEBREAKER) {
                user.icebreaker=result.endTime
            }
            repo.storeUser(user)
            callback.dispatchResult(result)
        }

        override fun onBackendError(errors: List<*>) {
            callback.dispatchErrors(errors)
        }

        override fun onRequestError(e: Exception?) {
            callback.dispatchException(e)
        }

    }

    class ShopItemsListener(
        private val repo: ShopRepository,
        private val type: ShopItemType,
        private val callback: ResultCallback<Any?>,
        private val cached: List<ShopItem>
    ) :
        ResponseListener<List<ShopItem>> {
        override  fun onFinish(result: List<ShopItem>) {
            repo.replaceShopItems(result)
            repo.getShopItems(type, callback, false)
        }

        override fun onBackendError(errors: List<*>) {
            // On any error the cached list, which is empty here, is returned as a normal result,
            // not as an error.
            callback.dispatchResult(cached)
        }

        override fun onRequestError(e: Exception?) {
            callback.dispatchResult(cached)
        }

    }
}
