/*
 * Posts a list of relation changes as a JSON array in the "relations" parameter.
 * BooleanResponseHandler turns the reply into true only when its content is an array.
 */
package com.alvira.datingapp.network.request

import android.content.Context

import com.alvira.datingapp.network.response.handler.BooleanResponseHandler
import com.alvira.datingapp.storage.model.RelationItem
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

class SetRelationReq(context: Context, items: List<RelationItem>) : BaseRequest<Boolean>(context, "POST", "/friendship/setRelation", BooleanResponseHandler()) {
    init {
        val array = JsonArray()
        for (item in items) {
            val obj = JsonObject()
            obj.add("type", JsonPrimitive(item.state.getBackendType()))
            obj.add("userId", JsonPrimitive(item.foreignUserId))
            // Every entry sets removeRelations to true, whatever its state; type comes from the
            // item's state via getBackendType.
            obj.addProperty("removeRelations", true)
            array.add(obj)
        }
        addParam("relations", array.toString())
    }
}
