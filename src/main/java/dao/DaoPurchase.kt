/*
 * Stores purchase packs with an sku column that they are looked up by.
 */
package dao

import android.database.sqlite.SQLiteDatabase
import com.alvira.datingapp.storage.db.AppDatabase
import com.alvira.datingapp.storage.db.JsonTable
import com.alvira.datingapp.storage.model.PurchasePack

/** Purchase packs keyed by sku. */
class DaoPurchase(database: AppDatabase) : JsonTable<PurchasePack>(database, "purchase_packs", PurchasePack::class.java) {

    /**
     * Takes the first matching row, or null when none is stored.
     */
    fun findBySku(sku: String): PurchasePack? = query("sku = ?", arrayOf(sku)).firstOrNull()

    fun insert(pack: PurchasePack) {
        // With CONFLICT_REPLACE, a row clashing on a unique key is replaced instead of failing.
        db.insertWithOnConflict(table, null, row(pack, "sku" to pack.sku), SQLiteDatabase.CONFLICT_REPLACE)
    }
}
