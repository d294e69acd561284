/*
 * Fetches one page of users by GET to /stream/getRadiusStream. Unlike StreamReq, it sends no
 * filter or position, only loadMedia, offset and limit; UserListResponseHandler yields the users.
 */
package com.alvira.datingapp.network.request

import android.content.Context
import com.alvira.datingapp.network.response.handler.UserListResponseHandler
import com.alvira.datingapp.storage.model.User

class RadiusStreamReq(context: Context, loadMedia: Boolean, offset: Int, limit: Int) : BaseRequest<List<User>>(context, "GET", "/stream/getRadiusStream", UserListResponseHandler()) {
    init {
        addParam("loadMedia", loadMedia)
        addParam("offset", offset)
        addParam("limit", limit)
    }
}
