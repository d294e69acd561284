/*
 * Gson model of a payment URL reply with a success flag. The no-argument constructor sets url to
 * an empty string, so it is not null when the JSON lacks a "url" field.
 */
package com.alvira.datingapp.network.response.model;

import com.google.gson.annotations.SerializedName;

public final class PaymentUrlResponse {
    @SerializedName("url")
    private final String url;
    @SerializedName("success")
    private boolean success;

    public PaymentUrlResponse() {
        url = "";
    }

    public final boolean getSuccess() {
        return success;
    }

    public final String getUrl() {
        return url;
    }

    public final void setSuccess(boolean success) {
        this.success = success;
    }
}
