/*
 * Plain holder for a bonus offer that is assembled in code. `updateTextWithPackage` rewrites
 * `title` and the three texts in place, putting the pack's coin count and price into their
 * placeholders.
 */
package com.alvira.datingapp.storage.model

import android.content.Context
import app.resids.StringIds
import com.alvira.datingapp.storage.model.enums.BonusType

class BonusInfo {
    var type = BonusType.SPECIAL_PACKAGE
    var title = ""
    var text1 = ""
    var text2 = ""
    var text3 = ""
    var endMillis: Long = 0
    var bonusPercent = 0
    var image = ""
    var sku = ""
    var pack: PurchasePack? = null
    var footballMatch: FootballMatch? = null

    /**
     * Does nothing while `pack` is null. Because the fields are overwritten, the placeholders are
     * gone after the first call, so repeating the call changes nothing. Example: coins 500, price
     * 4.99 and currency "EUR" give "500" and "4.99 EUR".
     */
    fun updateTextWithPackage(context: Context) {
        if (pack != null) {
            title = title.replace(context.getString(StringIds.coinsPlaceholder), pack!!.coins.toString()).replace(context.getString(StringIds.pricePlaceholder), pack!!.price.toString() + " " + pack!!.currency)
            text1 = text1.replace(context.getString(StringIds.coinsPlaceholder), pack!!.coins.toString()).replace(context.getString(StringIds.pricePlaceholder), pack!!.price.toString() + " " + pack!!.currency)
            text2 = text2.replace(context.getString(StringIds.coinsPlaceholder), pack!!.coins.toString()).replace(context.getString(StringIds.pricePlaceholder), pack!!.price.toString() + " " + pack!!.currency)
            text3 = text3.replace(context.getString(StringIds.coinsPlaceholder), pack!!.coins.toString()).replace(context.getString(StringIds.pricePlaceholder), pack!!.price.toString() + " " + pack!!.currency)
        }
    }
}
