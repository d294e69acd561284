/*
 * Fetches update data newer than the given timestamp by GET to /user/updateData;
 * UpdateDataResponseHandler turns the answer into an UpdateDataResponse.
 */
package com.alvira.datingapp.network.request

import android.content.Context
import com.alvira.datingapp.network.response.handler.UpdateDataResponseHandler
import com.alvira.datingapp.network.response.model.UpdateDataResponse

class UpdateDataReq(context: Context, timestamp: Long) : BaseRequest<UpdateDataResponse>(context, "GET", "/user/updateData", UpdateDataResponseHandler()) {
    init {
        addParam("timestamp", timestamp)
    }
}
