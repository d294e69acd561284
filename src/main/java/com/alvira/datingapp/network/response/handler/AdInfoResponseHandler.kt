/*
 * Parses ad info with Gson and fills in a missing or UNKNOWN type from the raw content JSON.
 */
package com.alvira.datingapp.network.response.handler

import com.alvira.datingapp.storage.model.AdInfo
import com.alvira.datingapp.storage.model.enums.Ad
import com.google.gson.Gson
import com.google.gson.JsonElement

class AdInfoResponseHandler : ResponseHandler<AdInfo>() {
    override fun deserializeData(data: JsonElement): AdInfo {
        val info = Gson().fromJson(data, AdInfo::class.java)
        if (info.type == null || info.type == Ad.UNKNOWN) {
            var type = Ad.UNKNOWN
            // As a fallback, an iscoinbonusstatus string containing "football" anywhere sets
            // FOOTBALL. Otherwise the type stays UNKNOWN, so info.type is never null on return.
            if (data.isJsonObject && data.asJsonObject.has("iscoinbonusstatus")) {
                val value = data.asJsonObject.get("iscoinbonusstatus").asString
                if (value.indexOf("football") >= 0) {
                    type = Ad.FOOTBALL
                }
            }
            info.type = type
        }
        return info
    }
}
