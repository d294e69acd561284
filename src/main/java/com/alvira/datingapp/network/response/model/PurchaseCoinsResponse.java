/*
 * Gson model of a coin purchase reply: the coin count from "coinCount" and the amount from
 * "amountEur" as a double. Only the amount has a setter.
 */
package com.alvira.datingapp.network.response.model;

import com.google.gson.annotations.SerializedName;

public final class PurchaseCoinsResponse {
    @SerializedName("coinCount")
    private int coinCount;
    @SerializedName("amountEur")
    private double amountEur;

    public final double getAmountEur() {
        return amountEur;
    }

    public final int getCoinCount() {
        return coinCount;
    }

    public final void setAmountEur(double amountEur) {
        this.amountEur = amountEur;
    }
}
