/*
 * Sends a rating by POST to /user/rating, with the Int passed as given; BooleanResponseHandler
 * gives the outcome.
 */
package com.alvira.datingapp.network.request

import android.content.Context
import com.alvira.datingapp.network.response.handler.BooleanResponseHandler

class RatingReq(context: Context, rating: Int) : BaseRequest<Boolean>(context, "POST", "/user/rating", BooleanResponseHandler()) {
    init {
        addParam("rating", rating)
    }
}
