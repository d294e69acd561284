/*
 * Fetches the ticker with one GetTickerReq, passing the callback straight through to call.
 */
package app.repo

import android.content.Context
import com.alvira.datingapp.network.request.GetTickerReq

class TickerRepository(context: Context) : BaseRepository(context) {
    fun getTicker(callback: ResultCallback<Any?>) {
        call(GetTickerReq(context), callback)
    }
}
