/*
 * Fetches one page of users in a relation state by GET to /friendship/getRelations. The state goes
 * out as its getBackendType value under the key type, maxTimestamp and limit go out as given, and
 * UserListResponseHandler yields the users.
 */
package com.alvira.datingapp.network.request

import android.content.Context
import com.alvira.datingapp.network.response.handler.UserListResponseHandler
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.RelationState

class GetRelationsReq(context: Context, state: RelationState, maxTimestamp: Long, limit: Int) : BaseRequest<List<User>>(context, "GET", "/friendship/getRelations", UserListResponseHandler()) {
    init {
        addParam("type", state.getBackendType())
        addParam("maxTimestamp", maxTimestamp)
        addParam("limit", limit)
    }
}
