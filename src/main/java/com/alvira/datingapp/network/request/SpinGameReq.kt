/*
 * Spins a game by POST to /game/spin. The game is named by its lowercased enum constant name, as
 * in GetGameReq, and GameWinDataResponseHandler yields GameWinData.
 */
package com.alvira.datingapp.network.request

import android.content.Context
import app.enums2.GameType
import com.alvira.datingapp.network.response.handler.GameWinDataResponseHandler
import com.alvira.datingapp.network.response.model.GameWinData

class SpinGameReq(context: Context, game: GameType) : BaseRequest<GameWinData>(context, "POST", "/game/spin", GameWinDataResponseHandler()) {
    init {
        addParam("game", game.name.lowercase())
    }
}
