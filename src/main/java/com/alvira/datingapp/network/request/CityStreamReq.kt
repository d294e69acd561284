/*
 * Fetches one page of users for a city and country by GET to /stream/getCityStream. Offset and
 * limit choose the page, loadMedia goes out as given, and UserListResponseHandler yields the
 * users.
 */
package com.alvira.datingapp.network.request

import android.content.Context
import com.alvira.datingapp.network.response.handler.UserListResponseHandler
import com.alvira.datingapp.storage.model.User

class CityStreamReq(context: Context, city: String, country: String, loadMedia: Boolean, offset: Int, limit: Int) : BaseRequest<List<User>>(context, "GET", "/stream/getCityStream", UserListResponseHandler()) {
    init {
        addParam("city", city)
        addParam("country", country)
        addParam("loadMedia", loadMedia)
        addParam("offset", offset)
        addParam("limit", limit)
    }
}
