/*
 * Reads the useOld flag from the reply; data that is not an object, or that lacks that key, yields
 * true.
 */
package com.alvira.datingapp.network.response.handler

import com.google.gson.JsonElement

class UseOldTokenResponseHandler : ResponseHandler<Boolean>() {
    override fun deserializeData(data: JsonElement): Boolean {
        return if (data.isJsonObject && data.asJsonObject.has("useOld")) {
            data.asJsonObject.get("useOld").asBoolean
        } else true
    }
}
