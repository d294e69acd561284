/*
 * Lists the kinds of shop items, each tied to one string that serves as both its Gson name and its
 * lookup key. Some kinds are grouped as activatable or as games.
 */
package com.alvira.datingapp.storage.model.enums

import com.google.gson.annotations.SerializedName

enum class ShopItemType(val key: String) {
    @SerializedName("messages")
    MESSAGE("messages"),
    @SerializedName("kisses")
    KISS("kisses"),
    @SerializedName("presents")
    GIFT("presents"),
    @SerializedName("gif")
    GIF("gif"),
    @SerializedName("ghost")
    GHOST("ghost"),
    @SerializedName("icebreaker")
    ICEBREAKER("icebreaker"),
    @SerializedName("booster")
    BOOSTER("booster"),
    @SerializedName("wheel")
    WHEEL("wheel"),
    @SerializedName("slotMachine")
    SLOT_MACHINE("slotMachine"),
    @SerializedName("scratchCard")
    SCRATCH_CARD("scratchCard"),
    @SerializedName("userAttachment")
    USER_ATTACHMENT("userAttachment");

    val isActivateable get() = this == GHOST || this == ICEBREAKER

    /**
     * WHEEL, SLOT_MACHINE and SCRATCH_CARD are the game types; every other type yields false.
     */
    val isGame get() = this == WHEEL || this == SLOT_MACHINE || this == SCRATCH_CARD

    companion object {

        /**
         * Matches keys case-insensitively, so "SlotMachine" finds SLOT_MACHINE. An unknown key
         * returns null instead of throwing.
         */
        fun getByKey(key: String): ShopItemType? {
            return values().filter({ type -> type.key.equals(key, true) }).getOrNull(0)
        }
    }
}
