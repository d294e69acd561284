/*
 * Serves as the base for the response parsers. handleResponse takes the backend's JSON envelope,
 * applies the "p" side data, and turns an "e" list into a BackendError. Otherwise it passes the
 * "content" of "d" to the subclass's deserializeData. Side data is applied on a separate thread,
 * so it can land after the caller already has its result.
 */
package com.alvira.datingapp.network.response.handler

import android.content.Context
import android.util.Log

import com.alvira.datingapp.network.response.BackendError
import com.alvira.datingapp.storage.model.ShopItem
import com.alvira.datingapp.storage.model.ViewSettings
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import app.repo.ShopRepository

import app.core.App

abstract class ResponseHandler<T> {

    @Throws(BackendError::class)
    fun handleResponse(context: Context, json: JsonObject): T {
        // "p" is handled before the error check, so side data from a response carrying errors
        // still takes effect.
        if (json.has("p") && !json.get("p").isJsonNull) {
            val piggy = json.get("p").asJsonObject
            processPiggybacking(context, piggy)
        }

        if (json.has("e")) {
            // "e" must be an array of integer codes; for example, [3, 7] becomes a BackendError
            // holding 3 and 7. Errors win over any "d" present.
            val errors = Gson().fromJson(json.get("e"), Array<Int>::class.java).asList()
            throw BackendError(errors)
        }

        // With no errors, "d" must be an object with a "content" member, which may be any JSON
        // kind and is left to the subclass to interpret.
        return deserializeData(json.get("d").asJsonObject.get("content"))
    }

    // Applies the side data sent along with a response (shop items, view settings, counters) in the background.
    private fun processPiggybacking(context: Context, json: JsonObject) {
        if (json.isJsonNull) {
            return
        }

        // Each response with side data starts its own thread, and nothing joins or waits for it.
        Thread(Runnable {
            // Each field sits in its own try, so a bad value such as a non-numeric count is logged
            // while the other fields are still applied.
            try {
                if (json.has("shopItems") && json.get("shopItems").isJsonArray) {
                    val type = object : TypeToken<List<ShopItem>>() {}.type
                    ShopRepository(context).replaceShopItems(Gson().fromJson<List<ShopItem>>(json.get("shopItems").asJsonArray, type))
                }
            } catch (e: Exception) {
                Log.e("Piggybacking", e.toString())
            }

            val app = App.getInstance(context)

            try {
                if (json.has("viewSettings") && !json.get("viewSettings").isJsonNull) {
                    val viewSettings = Gson().fromJson(json.get("viewSettings").asJsonObject, ViewSettings::class.java)
                    app.updateViewSettings(viewSettings)
                }
            } catch (e: Exception) {
                Log.e("Piggybacking", e.toString())
            }

            // Tracks whether any counter was set, so counters.refresh runs once after all three
            // updates, or not at all when none arrived.
            var refreshVisible = false

            try {
                if (json.has("profileVisitors") && !json.get("profileVisitors").isJsonNull) {
                    app.counters.profileVisitors = json.get("profileVisitors").asInt
                    refreshVisible = true
                }
            } catch (e: Exception) {
                Log.e("Piggybacking", e.toString())
            }

            try {
                if (json.has("matchMeCount") && !json.get("matchMeCount").isJsonNull) {
                    app.counters.matchMeCount = json.get("matchMeCount").asInt
                    refreshVisible = true
                }
            } catch (e: Exception) {
                Log.e("Piggybacking", e.toString())
            }

            try {
                if (json.has("newMessageCount") && !json.get("newMessageCount").isJsonNull) {
                    app.counters.newMessageCount = json.get("newMessageCount").asInt
                    refreshVisible = true
                }
            } catch (e: Exception) {
                Log.e("Piggybacking", e.toString())
            }

            if (refreshVisible) {
                app.counters.refresh(context)
            }
        }).start()
    }

    /**
     * Receives the "content" element and builds T from it; handleResponse calls it only when "e"
     * is absent.
     */
    protected abstract fun deserializeData(data: JsonElement): T
}
