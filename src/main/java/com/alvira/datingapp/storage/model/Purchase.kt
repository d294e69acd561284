/*
 * Record of one in-app purchase: amounts, store data and signature, and a tracking JSON string
 * built from them. getOrderId reads the order id out of the raw store data, and trackingJson calls
 * it.
 */
package com.alvira.datingapp.storage.model

import android.text.TextUtils
import org.json.JSONException
import org.json.JSONObject

class Purchase {
    var amountEur: Double = 0.toDouble()
    var price: Double = 0.toDouble()

    var paymentMethod = "google"
    var transactionId = ""
    var sku = ""
    var data = ""
    var signature = ""
    var currency = ""
    var adjustToken = ""

    var state = -1

    /**
     * Only the "google" payment method is parsed; data must then hold JSON text, or the JSONObject
     * constructor throws JSONException. Any other method, or JSON without "orderId", gives null.
     */
    fun getOrderId(): String? {
        if(paymentMethod == "google") {
            val json = JSONObject(data)
            if (json.has("orderId")) {
                return json.get("orderId").toString()
            }
        }
        return null
    }

    /**
     * Builds a flat JSON string; "id" appears only for google purchases whose data carries an
     * order id, "userId" only when userId is neither null nor empty, and "time" is the current
     * time in milliseconds.
     */
    @Throws(JSONException::class)
    fun trackingJson(userId: String?) : String {
        val json = JSONObject()
        if(paymentMethod == "google") {
            val orderId = getOrderId()
            if(orderId != null) {
                json.put("id", orderId)
            }
        }

        // Uses the build time, not the time of purchase.
        json.put("time", System.currentTimeMillis())
        if(!TextUtils.isEmpty(userId)) {
            json.put("userId", userId)
        }

        json.put("type", paymentMethod)
        json.put("transactionId", transactionId)
        json.put("sku", sku)
        json.put("data", data)
        json.put("price", price)
        json.put("currency", currency)
        return json.toString()
    }
}
