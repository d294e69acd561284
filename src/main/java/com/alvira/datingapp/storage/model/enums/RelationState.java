/*
 * Describes the relation between the user and another profile, pairing each JSON value with a
 * backend type string. Entries come in directed pairs that share one backend type, such as VISIT
 * and GET_VISIT both mapping to "profile", so the backend type alone does not give the direction.
 * NONE and MATCH have no pair.
 */
package com.alvira.datingapp.storage.model.enums;

import com.google.gson.annotations.SerializedName;

import app.enums.EnumEntries;
import app.enums.EnumEntriesKt;

public enum RelationState {

    @SerializedName(value = "NONE")
    NONE("none"),

    /**
     * Gson names differ from some constant names, so JSON "VISITED" parses to VISIT and "LIKED" to
     * LIKE.
     */
    @SerializedName(value = "VISITED")
    VISIT("profile"),

    @SerializedName(value = "GET_VISIT")
    GET_VISIT("profile"),

    @SerializedName(value = "LIKED")
    LIKE("like"),

    @SerializedName(value = "GET_LIKED")
    GET_LIKE("like"),

    @SerializedName(value = "DISLIKED")
    DISLIKE("dislike"),

    @SerializedName(value = "GET_DISLIKED")
    GET_DISLIKE("dislike"),

    @SerializedName(value = "MATCHED")
    MATCH("matched"),

    @SerializedName(value = "BLOCKED")
    BLOCK("block"),

    @SerializedName(value = "GET_BLOCKED")
    GET_BLOCKED("block"),

    @SerializedName(value = "FAVORITED")
    FAVORITE("fav"),

    @SerializedName(value = "SEND_FAVORITE")
    SEND_FAVORITE("fav");

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String backendType;

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    RelationState(String type) {
        backendType = type;
    }

    public String getBackendType() {
        return backendType;
    }
}
