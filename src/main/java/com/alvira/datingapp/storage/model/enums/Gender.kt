/*
 * Maps profile gender ids and names to FEMALE, MALE or UNKNOWN, each with a default image
 * resource. Gson reads these constants from the JSON strings "1" to "3".
 */
package com.alvira.datingapp.storage.model.enums

import app.resids.StringIds
import com.google.gson.annotations.SerializedName

enum class Gender(val id: Int, val key: String, val defaultImageResId: Int) {
    @SerializedName("1")
    FEMALE(1, "female", StringIds.A),
    @SerializedName("2")
    MALE(2, "male", StringIds.B),
    @SerializedName("3")
    UNKNOWN(3, "any", StringIds.A);

    companion object {

        /**
         * Any id other than 1 or 2, including UNKNOWN's own 3, returns UNKNOWN.
         */
        fun getById(id: Int): Gender {
            return when (id) {
                FEMALE.id -> FEMALE
                MALE.id -> MALE
                else -> UNKNOWN
            }
        }

        /**
         * Compares case-insensitively against the constant names, not the key field, so "any"
         * reaches UNKNOWN only through the fallback.
         */
        fun getByName(name: String): Gender {
            return when {
                name.equals("FEMALE", true) -> FEMALE
                name.equals("MALE", true) -> MALE
                else -> UNKNOWN
            }
        }
    }
}
