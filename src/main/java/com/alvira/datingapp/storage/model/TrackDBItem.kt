/*
 * Builds one analytics record as a JSON string. The set operator stamps it with the current time
 * and the event id, and drops any parameter whose key or value is empty.
 */
package com.alvira.datingapp.storage.model

import android.text.TextUtils
import analytics.AnalyticsParam
import org.json.JSONObject

class TrackDBItem {
    var ownId: Long = 0
    var json: String = ""

    operator fun set(eventId: String, args: Array<AnalyticsParam>) {
        val obj = JSONObject()
        obj.put("ts", System.currentTimeMillis())
        obj.put("eventId", eventId)
        for (p in args) if (!TextUtils.isEmpty(p.key()) && !TextUtils.isEmpty(p.value())) obj.put(p.key(), p.value())
        json = obj.toString()
    }
}
