/*
 * Maps the response content onto GameData with Gson after ResponseHandler has checked for errors.
 */
package com.alvira.datingapp.network.response.handler

import com.alvira.datingapp.network.response.model.GameData
import com.google.gson.Gson
import com.google.gson.JsonElement

class GameDataResponseHandler : ResponseHandler<GameData>() {
    override fun deserializeData(data: JsonElement): GameData {
        return Gson().fromJson(data, GameData::class.java)
    }
}
