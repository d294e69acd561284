/*
 * Removes relationships with the given users by POSTing their ids as one JSON array string under
 * "favorite" together with remove=true.
 */
package com.alvira.datingapp.network.request

import android.content.Context
import com.alvira.datingapp.network.response.handler.BooleanResponseHandler
import com.google.gson.JsonArray

class DelRelationReq (context: Context, userIds: List<String>): BaseRequest<Boolean>(
    context,
    "POST",
    "/friendship/setRelationship",
    BooleanResponseHandler()
) {

    init {
        val paramValue = JsonArray()
        for (id in userIds) {
            paramValue.add(id)
        }
        // Ids "a" and "b" give the value ["a","b"]; an empty list gives "[]", which is not empty
        // and is still sent.
        addParam("favorite", paramValue.toString())
        addParam("remove", true)
    }

}
