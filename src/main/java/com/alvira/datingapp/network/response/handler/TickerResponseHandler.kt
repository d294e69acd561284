/*
 * Parses a ticker list with Gson, then gives each ticker whose view is still null a Destination,
 * read from the raw JSON element at the same index.
 */
package com.alvira.datingapp.network.response.handler

import android.util.Log
import app.enums2.Destination
import com.alvira.datingapp.storage.model.Ticker
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken

class TickerResponseHandler : ResponseHandler<List<Ticker>>() {
    override fun deserializeData(data: JsonElement): List<Ticker> =
        Gson().fromJson<List<Ticker>>(
            data,
            object : TypeToken<List<Ticker>>() {}.type
        ).also {
            // Tickers from older backends may come without a view; those without a "type" fall back to STREAM
            try {
                // Position i in the parsed list is matched to element i of the raw array, since
                // Gson keeps the array's order.
                for (i in it.indices) {
                    if (it[i].view == null) {
                        if (data.isJsonArray &&
                            data.asJsonArray.get(i).isJsonObject &&
                            data.asJsonArray.get(i).asJsonObject.has("type")
                        ) {
                            it[i].view = Destination.fromRoute(data.asJsonArray.get(i).asJsonObject.get("type").asString)
                        } else {
                            it[i].view = Destination.STREAM
                        }
                    }
                }
            } catch (e: Exception) {
                // One failure ends the loop, so tickers not yet reached keep a null view, but the
                // parsed list is still returned.
                Log.e("TickerresponseHandler", "Fuck you old backend :)$e")
            }
        }
}
