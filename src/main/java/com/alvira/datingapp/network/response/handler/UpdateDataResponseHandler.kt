/*
 * Builds an UpdateDataResponse from the data part of an update reply, using a new Gson instance
 * for each call.
 */
package com.alvira.datingapp.network.response.handler

import com.alvira.datingapp.network.response.model.UpdateDataResponse
import com.google.gson.Gson
import com.google.gson.JsonElement

class UpdateDataResponseHandler : ResponseHandler<UpdateDataResponse>() {
    override fun deserializeData(data: JsonElement): UpdateDataResponse {
        return Gson().fromJson(data, UpdateDataResponse::class.java)
    }
}
