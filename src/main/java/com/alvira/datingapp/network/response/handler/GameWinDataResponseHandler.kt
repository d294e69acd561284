/*
 * Maps the response content onto GameWinData with Gson after ResponseHandler has checked for
 * errors.
 */
package com.alvira.datingapp.network.response.handler

import com.alvira.datingapp.network.response.model.GameWinData
import com.google.gson.Gson
import com.google.gson.JsonElement

class GameWinDataResponseHandler : ResponseHandler<GameWinData>() {
    override fun deserializeData(data: JsonElement): GameWinData {
        return Gson().fromJson(data, GameWinData::class.java)
    }
}
