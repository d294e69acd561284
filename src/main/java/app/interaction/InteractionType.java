/*
 * Lists the three kinds of user interaction, each tied to the string key used for it toward the
 * backend. getEntries returns the cached entries list built once from values().
 */
package app.interaction;

import app.enums.EnumEntries;
import app.enums.EnumEntriesKt;

public enum InteractionType {
    VISITORS("profile"),
    LIKES("like"),
    CHAT("message");

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String backendKey;

    InteractionType(String backendKey) {
        this.backendKey = backendKey;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public String getBackendKey() {
        return backendKey;
    }
}
