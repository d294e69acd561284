package app.repo

import android.content.Context
import app.enums2.GameType
import com.alvira.datingapp.network.request.GetGameReq
import com.alvira.datingapp.network.request.SpinGameReq
import com.alvira.datingapp.network.response.model.GameWinData

/** The prize game of the view settings: its fields, and a spin that the backend charges. */
class GameRepository(context: Context) : BaseRepository(context) {

    fun fetchGame(game: GameType, callback: ResultCallback<Any?>) {
        call(GetGameReq(context, game), callback)
    }

    /** After a spin the current user is fetched again, so the stored coins and free spins follow it. */
    fun spinGame(game: GameType, callback: ResultCallback<Any?>) {
        call(SpinGameReq(context, game), object : ResultCallback<GameWinData>(true) {
            override fun onReceive(result: GameWinData) {
                UserRepository(context).fetchCurrentUser(null)
                callback.dispatchResult(result)
            }

            override fun onErrors(errorCodes: List<Int>) {
                callback.dispatchErrors(errorCodes)
            }

            override fun onException(e: Exception?) {
                callback.dispatchException(e)
            }
        })
    }
}
