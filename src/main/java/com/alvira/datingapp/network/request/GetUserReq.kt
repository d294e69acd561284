/*
 * Fetches a User by GET to /user/getUser with no parameters; unlike GetProfileReq, its handler is
 * typed to a non-null User.
 */
package com.alvira.datingapp.network.request

import android.content.Context
import com.alvira.datingapp.network.response.handler.UserResponseHandler
import com.alvira.datingapp.storage.model.User

class GetUserReq(context: Context) : BaseRequest<User>(context, "GET", "/user/getUser", UserResponseHandler())
