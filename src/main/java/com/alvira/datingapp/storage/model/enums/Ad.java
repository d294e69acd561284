/*
 * Defines the promotional ads the backend can name. Each one maps its @SerializedName JSON value
 * to string resource ids for a title and up to three text lines, plus a priority flag. Gson picks
 * the constant by the serialized value, and getKey returns the same string. Most seasonal ads
 * share ad_title and ad_default_text3. EASTER has its own title, WELCOME has its own title with
 * the default second text, and CENT99 has its own three texts.
 */
package com.alvira.datingapp.storage.model.enums;

import app.resids.StringIds2;

import com.google.gson.annotations.SerializedName;

import app.enums.EnumEntries;
import app.enums.EnumEntriesKt;

public enum Ad {
    @SerializedName(value = "unknown")
    UNKNOWN("unknown", StringIds2.ad_title, StringIds2.ad_unknown_text1, StringIds2.ad_default_text2, StringIds2.ad_default_text3, false),

    @SerializedName(value = "easter")
    EASTER("easter", StringIds2.ad_easter_title, StringIds2.ad_easter_text1, StringIds2.ad_easter_text2, StringIds2.ad_default_text3,true),

    @SerializedName(value = "mothersday")
    MOTHERSDAY("mothersday", StringIds2.ad_title, StringIds2.ad_mothersday_text1, StringIds2.ad_mothersday_text2, StringIds2.ad_default_text3,true),

    @SerializedName(value = "pentecost")
    PENTECOST("pentecost", StringIds2.ad_title, StringIds2.ad_pentecost_text1, StringIds2.ad_pentecost_text2, StringIds2.ad_default_text3,true),

    @SerializedName(value = "independenceday")
    INDEPENDENCEDAY("independenceday", StringIds2.ad_title, StringIds2.ad_independenceday_text1, StringIds2.ad_independenceday_text2, StringIds2.ad_default_text3, true),

    @SerializedName(value = "unityday")
    UNITYDAY("unityday", StringIds2.ad_title, StringIds2.ad_unityday_text1, StringIds2.ad_unityday_text2, StringIds2.ad_default_text3, true),

    @SerializedName(value = "halloween")
    HALLOWEEN("halloween", StringIds2.ad_title, StringIds2.ad_halloween_text1, StringIds2.ad_halloween_text2, StringIds2.ad_default_text3, true),

    @SerializedName(value = "thanksgiving")
    THANKSGIVING("thanksgiving", StringIds2.ad_title, StringIds2.ad_thanksgiving_text1, StringIds2.ad_thanksgiving_text2, StringIds2.ad_default_text3, true),

    @SerializedName(value = "christmas")
    CHRISTMAS("christmas", StringIds2.ad_title, StringIds2.ad_christmas_text1, StringIds2.ad_christmas_text2, StringIds2.ad_default_text3, true),

    @SerializedName(value = "newyear")
    NEW_YEAR("newyear", StringIds2.ad_title, StringIds2.ad_newyear_text1, StringIds2.ad_newyear_text2, StringIds2.ad_default_text3, true),

    @SerializedName(value = "football")
    FOOTBALL("football", StringIds2.ad_title, StringIds2.ad_football_text1, 0, 0, true),

    @SerializedName(value = "welcome")
    WELCOME("welcome", StringIds2.ad_welcome_title, StringIds2.ad_welcome_text1, StringIds2.ad_default_text2, StringIds2.ad_default_text3, false),

    @SerializedName(value = "valentines")
    VALENTINES("valentines", StringIds2.ad_title, StringIds2.ad_valentines_text1, StringIds2.ad_valentines_text2, StringIds2.ad_default_text3, true),

    @SerializedName(value = "stpatricksday")
    PATRICKDAY("stpatricksday", StringIds2.ad_title, StringIds2.ad_stpatricksday_text1, StringIds2.ad_stpatricksday_text2, StringIds2.ad_default_text3, true),

    @SerializedName(value = "99cent")
    CENT99("99cent", StringIds2.ad_title, StringIds2.ad_99cent_text1, StringIds2.ad_99cent_text2, StringIds2.ad_99cent_text3, false);

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String key;
    /**
     * True for every entry except UNKNOWN, WELCOME and CENT99.
     */
    private final boolean prio;
    private final int text1;
    private final int text2;
    private final int text3;
    private final int title;

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    /**
     * Parameters run key, title, text1, text2, text3, prio, which differs from the field
     * declaration order; the entries above follow this constructor order.
     */
    Ad(String key, int title, int text1, int text2, int text3, boolean prio) {
        this.key = key;
        this.title = title;
        this.text1 = text1;
        this.text2 = text2;
        this.text3 = text3;
        this.prio = prio;
    }

    public final String getKey() {
        return key;
    }

    public final boolean getPrio() {
        return prio;
    }

    public final int getText1() {
        return text1;
    }

    public final int getText2() {
        return text2;
    }

    public final int getText3() {
        return text3;
    }

    public final int getTitle() {
        return title;
    }
}
