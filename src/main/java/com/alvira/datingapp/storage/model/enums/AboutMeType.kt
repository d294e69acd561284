/*
 * Describes each editable profile attribute by its icon, title and list of choices, and converts
 * between a Profile's stored values, string keys and display labels. Choice arrays hold entries
 * shaped like key|label. getSelectionMap splits these entries into a sorted key-to-label map and
 * caches it per type. getKeysFromProfile reads profile fields as string keys, getValuesFromProfile
 * turns those keys into labels through that map, and setToProfile writes chosen keys back. The key
 * "0" stands for no value: it is dropped when reading, and it is written back when a single-choice
 * attribute has nothing selected.
 */
package com.alvira.datingapp.storage.model.enums

import android.content.Context
import resources.ArrayIds
import app.resids.Drawable2
import app.resids.StringIds
import app.resids.StringIds2
import com.alvira.datingapp.storage.model.Profile
import java.util.ArrayList
import java.util.TreeMap

/**
 * multiselect is true only for the two types whose profile field holds a list. HEIGHT's selection
 * resource is 0 because its choices are generated rather than loaded.
 */
enum class AboutMeType(val iconResId: Int, val titleResId: Int, val selectionResId: Int, val multiselect: Boolean) {
    GENDER(Drawable2.u, StringIds2.G1, ArrayIds.d, false),
    INTERESTS(StringIds.v, StringIds2.I1, ArrayIds.e, true),
    HEIGHT(StringIds.r, StringIds2.H1, 0, false),
    FIGURE(StringIds.p, StringIds2.F1, ArrayIds.c, false),
    CHILDREN(StringIds.b, StringIds2.E1, ArrayIds.b, false),
    SMOKING(StringIds.K, StringIds2.M1, ArrayIds.i, false),
    ALCOHOL(StringIds.a, StringIds2.D1, ArrayIds.a, false),
    QUALIFICATION(StringIds.C, StringIds2.L1, ArrayIds.h, false),
    OCCUPATION(StringIds.z, StringIds2.K1, ArrayIds.g, false),
    LANGUAGES(StringIds.w, StringIds2.J1, ArrayIds.f, true);

    fun getTitle(context: Context) = context.getString(titleResId)

    fun getSelectionArray(context: Context): Array<String> {
        // For HEIGHT, index 75 yields 175|1.75 m. The number format uses the default locale, so
        // the decimal separator may be a comma.
        if (this == HEIGHT) {
            // Heights from 100 to 220 cm, keyed by centimetres and shown in metres
            return Array(121) {
                (100 + it).toString()+"|"+String.format("%.2f", (100f + it.toFloat()) / 100.0) + " m"
            }
        } else {
            return context.resources.getStringArray(selectionResId)
        }
    }

    fun getKeysFromProfile(profile: Profile): ArrayList<String> {
        val list = when (this) {
            GENDER -> arrayListOf(profile.gender.toString())
            INTERESTS -> ArrayList(profile.interests.map { it.toString() })
            HEIGHT -> arrayListOf(profile.height.toString())
            FIGURE -> arrayListOf(profile.figure.toString())
            CHILDREN -> arrayListOf(profile.childs.toString())
            SMOKING -> arrayListOf(profile.smoker.toString())
            ALCOHOL -> arrayListOf(profile.alcoholic.toString())
            QUALIFICATION -> arrayListOf(profile.qualification.toString())
            OCCUPATION -> arrayListOf(profile.occupation.toString())
            LANGUAGES -> profile.languages
        }
        // Only the first "0" is removed, so an unset single-valued field yields an empty list.
        if (list.indexOf("0") >= 0)
            list.remove("0")
        return list
    }

    fun getValuesFromProfile(context: Context, profile: Profile): ArrayList<String> {
        val list = arrayListOf<String>()
        val keys = getKeysFromProfile(profile)
        val map = getSelectionMap(context, this)
        for (key in keys) {
            // Keys with no entry in the choice map are skipped, so the result can be shorter than
            // the list of keys.
            if (key != null && map.containsKey(key)) {
                list.add(map[key]!!)
            }
        }
        return list
    }

    fun setToProfile(profile: Profile, keys: ArrayList<String>) {
        // Appending "0" changes the caller's list and makes sure keys[0] exists for single-choice
        // types. The two list types store an empty list as it is.
        if (keys.isEmpty() && this != INTERESTS && this != LANGUAGES) {
            keys.add("0")
        }
        when (this) {
            // Keys are parsed with toInt, so a non-numeric key throws NumberFormatException. Any
            // keys after the first are ignored for single-choice types.
            GENDER -> profile.gender = keys[0].toInt()
            INTERESTS -> profile.interests = ArrayList(keys.map { it.toInt() })
            HEIGHT -> profile.height = keys[0].toInt()
            FIGURE -> profile.figure = keys[0].toInt()
            CHILDREN -> profile.childs = keys[0].toInt()
            SMOKING -> profile.smoker = keys[0].toInt()
            ALCOHOL -> profile.alcoholic = keys[0].toInt()
            QUALIFICATION -> profile.qualification = keys[0].toInt()
            OCCUPATION -> profile.occupation = keys[0].toInt()
            LANGUAGES -> profile.languages = keys
        }
    }

    companion object {
        /**
         * Holds the parsed choice maps, one per type. Each is filled on first use and is never
         * cleared.
         */
        private val map = hashMapOf<AboutMeType, TreeMap<String, String>>()

        fun getSelectionMap(context: Context, aboutMeType: AboutMeType): TreeMap<String, String> {
            // The map is built from the Context passed on the first call for a type. Later calls
            // return the cached map, whatever Context they pass. Entries without | are dropped,
            // and if a key repeats, the later label wins.
            if (!map.containsKey(aboutMeType)) {
                val map = TreeMap<String, String>()
                aboutMeType.getSelectionArray(context).forEach {
                    val i = it.indexOf("|")
                    if (i > -1) {
                        map[it.substring(0,i)] = it.substring(i+1)
                    }
                }

                this.map[aboutMeType] = map
            }

            return map[aboutMeType]!!
        }
    }
}
