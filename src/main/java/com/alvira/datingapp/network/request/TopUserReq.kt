/*
 * Fetches one page of top users by GET, paged by limit and offset and parsed by
 * UserListResponseHandler, with false passed as the extra BaseRequest argument.
 */
package com.alvira.datingapp.network.request

import android.content.Context

import com.alvira.datingapp.network.response.handler.UserListResponseHandler
import com.alvira.datingapp.storage.model.User

class TopUserReq(context: Context, limit: Int, offset: Int) : BaseRequest<List<User>>(context, "GET", "/stream/getTopUsers", UserListResponseHandler(), false) {
    init {
        addParam("callHash", "CALL_HASH_PLACEHOLDER")
        // withGraphicsId is always sent as false.
        addParam("withGraphicsId", false)
        addParam("limit", limit)
        addParam("offset", offset)
    }
}
