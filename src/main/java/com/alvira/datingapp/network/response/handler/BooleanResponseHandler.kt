/*
 * Returns true only when the content is a JSON array; an object, primitive or JSON null gives
 * false.
 */
package com.alvira.datingapp.network.response.handler

import com.google.gson.JsonElement

class BooleanResponseHandler : ResponseHandler<Boolean>() {
    override fun deserializeData(data: JsonElement): Boolean {
        if (data.isJsonArray) {
            return true
        }
        return false
    }
}
