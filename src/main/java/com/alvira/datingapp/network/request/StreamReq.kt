/*
 * Fetches one page of users matching a Filter by GET to /stream/getStream. The gender goes out as
 * its id, and the age bounds, coordinates, city and country are copied from the filter as they
 * are. loadMedia, offset and limit follow, and UserListResponseHandler turns the answer into a
 * list of users.
 */
package com.alvira.datingapp.network.request

import android.content.Context
import com.alvira.datingapp.network.response.handler.UserListResponseHandler
import com.alvira.datingapp.storage.model.Filter
import com.alvira.datingapp.storage.model.User

class StreamReq(context: Context, filter: Filter, offset: Int, limit: Int, loadMedia: Boolean) : BaseRequest<List<User>>(context, "GET", "/stream/getStream", UserListResponseHandler()) {
    init {
        addParam("gender", filter.gender.id)
        addParam("minAge", filter.minAge)
        addParam("maxAge", filter.maxAge)
        addParam("latitude", filter.latitude)
        addParam("longitude", filter.longitude)
        addParam("city", filter.city)
        addParam("country", filter.country)
        addParam("loadMedia", loadMedia)
        addParam("offset", offset)
        addParam("limit", limit)
    }
}
