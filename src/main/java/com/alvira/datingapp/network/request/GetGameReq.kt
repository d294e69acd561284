/*
 * Fetches one game's data by GET to /game/getGame, sending the enum constant's name lowercased;
 * GameDataResponseHandler turns the answer into GameData.
 */
package com.alvira.datingapp.network.request

import android.content.Context
import app.enums2.GameType
import com.alvira.datingapp.network.response.handler.GameDataResponseHandler
import com.alvira.datingapp.network.response.model.GameData

class GetGameReq(context: Context, game: GameType) : BaseRequest<GameData>(context, "GET", "/game/getGame", GameDataResponseHandler()) {
    init {
        addParam("game", game.name.lowercase())
    }
}
