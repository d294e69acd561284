/*
 * Replaces and reads the shop items, grouped by type.
 */
package dao

import com.alvira.datingapp.storage.db.AppDatabase
import com.alvira.datingapp.storage.db.JsonTable
import com.alvira.datingapp.storage.model.ShopItem
import com.alvira.datingapp.storage.model.enums.ShopItemType

/** Shop items in the order they were stored. */
class DaoShopItem(database: AppDatabase) : JsonTable<ShopItem>(database, "shop_items", ShopItem::class.java) {

    fun getByType(type: ShopItemType): List<ShopItem> = query("type = ?", arrayOf(type.name), "own_id")

    fun deleteAll() {
        // A null where clause deletes every row.
        db.delete(table, null, null)
    }

    fun insertAll(items: List<ShopItem>) {
        // An item without a type stores a null type, and getByType never returns it, since type =
        // ? never matches null.
        for (item in items) db.insert(table, null, row(item, "type" to item.type?.name))
    }
}
