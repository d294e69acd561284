package com.alvira.datingapp.network.response;

import app.enums.EnumEntries;
import app.enums.EnumEntriesKt;

/**
 * Each constant wraps the number the backend sends. The number, not the ordinal, identifies the
 * error, and declaration order is not numeric.
 */
public enum ErrorCodes {
    /**
     * Codes are not contiguous: 3, values from 1003 to 1179, and 9999.
     */
    USER_INVALID(3),
    IDENT_INVALID(1003),
    /**
     * Login is invalid
     */
    LOGIN_INVALID(1004),
    /**
     * Password is invalid
     */
    PASSWORD_INVALID(1005),
    /**
     * ClientHash is not set
     */
    CLIENTHASH_NOT_SET(1105),
    /**
     * Returned, if requested coins are higher than actual user coins
     */
    NOT_ENOUGH_COINS(1112),
    /**
     * Purchase already exists
     */
    PURCHASE_ALREADY_EXISTS(1135),
    /**
     * ClientHash is invalid
     */
    CLIENTHASH_INVALID(1138),
    /**
     * E-Mail is invalid
     */
    EMAIL_INVALID(1013),
    /**
     * E-Mail is currently in use
     */
    EMAIL_IN_USE(1014),
    /**
     * E-Mail is format is invalid
     */
    EMAIL_FORMAT(1015),
    /**
     * Username is invalid
     */
    USERNAME_INVALID(1007),
    /**
     * Username is to short
     */
    USERNAME_TOO_SHORT(1008),
    /**
     * Username is to long
     */
    USERNAME_TOO_LONG(1009),
    /**
     * Username is in use
     */
    USERNAME_IN_USE(1010),
    /**
     * Username contains invalid character
     */
    USERNAME_INVALID_CHAR(1011),
    /**
     * Birthday is invalid
     */
    BIRTHDAY_INVALID(1031),
    BIRTHDAY_TOO_YOUNG(1179),
    /**
     * Password is to short
     */
    PASSWORD_TO_SHORT(1016),
    /**
     * Password is to long
     */
    PASSWORD_TO_LONG(1019),
    /**
     * E-Mail has been changed too often
     */
    EMAIL_CHANGE_TO_OFTEN(1139),

    /**
     * App version is to old
     */
    APP_VERSION_OLD(9999);

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final int errorNumber;

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    ErrorCodes(int errorNumber) {
        this.errorNumber = errorNumber;
    }

    /**
     * Returns the backend number, for example 1004 for LOGIN_INVALID.
     */
    public int getErrorNumber() {
        return errorNumber;
    }
}
