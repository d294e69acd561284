package com.alvira.datingapp.network.request

import android.content.Context
import com.alvira.datingapp.network.response.handler.UserListResponseHandler
import com.alvira.datingapp.storage.model.User

class RadiusStreamReq(context: Context, loadMedia: Boolean, page: Int, pageSize: Int) : BaseRequest<List<User>>(context, "GET", "/stream/getRadiusStream", UserListResponseHandler()) {
    init {
        addParam("withGraphicsId", loadMedia)
        addParam("page", page)
        addParam("limit", pageSize)
    }
}
