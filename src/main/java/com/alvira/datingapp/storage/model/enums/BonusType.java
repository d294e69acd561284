/*
 * Lists three bonus kinds (a special package, bonus coins and an email confirmation), with
 * getEntries returning the cached entries list built from values().
 */
package com.alvira.datingapp.storage.model.enums;

import app.enums.EnumEntries;
import app.enums.EnumEntriesKt;

public enum BonusType {
    SPECIAL_PACKAGE,
    BONUS_COINS,
    EMAIL_CONFIRM;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
