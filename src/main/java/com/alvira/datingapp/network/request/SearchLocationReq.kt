/*
 * Looks up locations for a search text by GET to /stream/searchLocation. The text is sent as
 * given, and SearchLocationResponseHandler yields a list of SearchLocation.
 */
package com.alvira.datingapp.network.request

import android.content.Context
import com.alvira.datingapp.network.response.handler.SearchLocationResponseHandler
import com.alvira.datingapp.storage.model.SearchLocation

class SearchLocationReq(context: Context, search: String) : BaseRequest<List<SearchLocation>>(context, "GET", "/stream/searchLocation", SearchLocationResponseHandler()) {
    init {
        addParam("search", search)
    }
}
