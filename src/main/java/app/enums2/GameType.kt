/*
 * Lists the game kinds with their Gson names and gives each one an icon id, a title id and a shop
 * item type. NONE returns 0 for both ids and null for the shop type, so callers must handle those
 * values. SLOT3 and SLOT5 share the same icon, title and shop type. fromName ignores case, e.g.
 * "Slot5" gives SLOT5, and any other name gives NONE.
 */
package app.enums2

import app.resids.Drawable2
import app.resids.IconIds
import app.resids.Strings2
import com.alvira.datingapp.storage.model.enums.ShopItemType
import com.google.gson.annotations.SerializedName

enum class GameType {
	@SerializedName("none") NONE,
	@SerializedName("wheel") WHEEL,
	@SerializedName("slot3") SLOT3,
	@SerializedName("slot5") SLOT5,
	@SerializedName("scratch") SCRATCH;

	fun getIcon(): Int {
		return when (this) {
			NONE -> 0
			WHEEL -> IconIds.u
			SLOT3 -> Drawable2.E
			SLOT5 -> Drawable2.E
			SCRATCH -> Drawable2.D
		}
	}

	fun getShopItemType(): ShopItemType? {
		return when (this) {
			NONE -> null
			WHEEL -> ShopItemType.WHEEL
			SLOT3 -> ShopItemType.SLOT_MACHINE
			SLOT5 -> ShopItemType.SLOT_MACHINE
			SCRATCH -> ShopItemType.SCRATCH_CARD
		}
	}

	fun getTitle(): Int {
		return when (this) {
			NONE -> 0
			WHEEL -> Strings2.d1
			SLOT3 -> Strings2.f2
			SLOT5 -> Strings2.f2
			SCRATCH -> Strings2.c2
		}
	}

	// Also read as properties
	val icon: Int @JvmName("iconValue") get() = getIcon()
	/**
	 * The JvmName on each getter is needed because these properties would otherwise compile to
	 * getIcon, getTitle and getShopItemType, which clash on the JVM with the functions above.
	 */
	val title: Int @JvmName("titleValue") get() = getTitle()
	val shopItemType: ShopItemType? @JvmName("shopItemTypeValue") get() = getShopItemType()

	companion object {
		fun fromName(game: String): GameType {
			when (game.lowercase()) {
				"slot3" -> return SLOT3
				"slot5" -> return SLOT5
				"wheel" -> return WHEEL
				"scratch" -> return SCRATCH
				else -> return NONE
			}
		}
	}
}
