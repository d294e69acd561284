/*
 * Searches locations by passing the search text to one SearchLocationReq and handing the results
 * to the callback.
 */
package app.repo

import android.content.Context
import com.alvira.datingapp.network.request.SearchLocationReq

class LocationRepository(context: Context) : BaseRepository(context) {
    fun searchLocation(search: String, callback: ResultCallback<Any?>) {
        call(SearchLocationReq(context, search), callback)
    }
}
