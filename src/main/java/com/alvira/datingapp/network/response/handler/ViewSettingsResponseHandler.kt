/*
 * Maps the data part of a reply onto a ViewSettings object with Gson, creating a new Gson instance
 * per call.
 */
package com.alvira.datingapp.network.response.handler

import com.alvira.datingapp.storage.model.ViewSettings
import com.google.gson.Gson
import com.google.gson.JsonElement

class ViewSettingsResponseHandler : ResponseHandler<ViewSettings>() {
    override fun deserializeData(data: JsonElement): ViewSettings {
        return Gson().fromJson(data, ViewSettings::class.java)
    }
}
