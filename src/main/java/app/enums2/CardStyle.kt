/*
 * Lists card styles with their Gson names; fromName ignores case, so "CARD2" gives CARD2, and any
 * unknown name, e.g. "tile", gives INLAY.
 */
package app.enums2

import com.google.gson.annotations.SerializedName

enum class CardStyle {
	@SerializedName("card") CARD,
	@SerializedName("card2") CARD2,
	@SerializedName("inlay") INLAY,
	@SerializedName("clear") CLEAR;

	companion object {
		fun fromName(style: String): CardStyle {
			when (style.lowercase()) {
				"card" -> return CARD
				"card2" -> return CARD2
				"clear" -> return CLEAR
				else -> return INLAY
			}
		}
	}
}
