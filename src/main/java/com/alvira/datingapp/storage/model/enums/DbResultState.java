package com.alvira.datingapp.storage.model.enums;

import app.enums.EnumEntries;
import app.enums.EnumEntriesKt;

/**
 * Outcome of a DB write. Only FAILED means nothing was stored; after UPDATED or INSERTED the data
 * is present.
 */
public enum DbResultState {
    /**
     * Something went wrong, data has not been inserted into DB
     */
    FAILED,
    /**
     * Data allready exists in the DB an has been updated
     */
    UPDATED,
    /**
     * Data is new and has been inserted into the DB
     */
    INSERTED;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
