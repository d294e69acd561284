/*
 * Fetches a user's profile by GET to /user/getProfile, sending userId under the key foreignUserId;
 * UserOrNullResponseHandler lets the result be null.
 */
package com.alvira.datingapp.network.request

import android.content.Context
import com.alvira.datingapp.network.response.handler.UserOrNullResponseHandler
import com.alvira.datingapp.storage.model.User

class GetProfileReq(context: Context, userId: String) : BaseRequest<User?>(context, "GET", "/user/getProfile", UserOrNullResponseHandler()) {
    init {
        addParam("foreignUserId", userId)
    }
}
