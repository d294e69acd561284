/*
 * Assigns numeric ids to the app's branded variants and looks up a variant from its id.
 */
package com.alvira.datingapp.storage.model.enums

enum class Whitelabel(val id: Int) {
    DEFAULT(0),
    IDATES(2),
    MOREDATES(3),
    MYDATES(4),
    MDATES(5),
    DATEYOU(6),
    WHATSCHAT(8),
    IFLIRTS(9),
    FETOO(10),
    WHATSFLIRT(11),
    MILFME(12),
    YOUFLIRT(13),
    CHATZONE(14),
    ASIANFLIRTS(15),
    FLIRTME(16),
    EXTREMECHAT(17),
    LATINFLIRTS(18),
    CHATYOU(19),
    MATUREPLANET(20);

    companion object {

        /**
         * Returns null for ids that have no constant, such as 1 or 7.
         */
        fun getById(id: Int): Whitelabel? {
            return values().filter { it.id == id }.getOrNull(0)
        }

        /**
         * The list holds 3, 5 and 6, so 8 is not found and the getter yields 8, which is
         * WHATSCHAT's id.
         */
        val defaultOrWhitelabel get() = if (listOf(MOREDATES.id, MDATES.id, DATEYOU.id).indexOf(8) >= 0) DEFAULT.id else 8
    }
}
