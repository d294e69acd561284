/*
 * Fetches the newest users by GET to /stream/getNewestUsers, sending no paging parameters;
 * UserListResponseHandler yields the list of users.
 */
package com.alvira.datingapp.network.request

import android.content.Context
import com.alvira.datingapp.network.response.handler.UserListResponseHandler
import com.alvira.datingapp.storage.model.User

class NewestUserReq(context: Context) : BaseRequest<List<User>>(context, "GET", "/stream/getNewestUsers", UserListResponseHandler())
