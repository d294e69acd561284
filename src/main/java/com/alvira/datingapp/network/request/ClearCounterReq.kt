/*
 * POSTs a counter reset for one interaction type, optionally for a single id, and reads a Boolean
 * result.
 */
package com.alvira.datingapp.network.request

import android.content.Context
import app.interaction.InteractionType
import com.alvira.datingapp.network.response.handler.BooleanResponseHandler

class ClearCounterReq (context: Context, type: InteractionType, id:  String? = null): BaseRequest<Boolean>(
    context,
    "POST",
    "/user/clearCounter",
    BooleanResponseHandler()
) {

    init {
        addParam("type", type.backendKey)
        // A null id adds no "id" part, and an empty one is dropped by addParam as well.
        id?.let{addParam("id", id)}
    }

}
