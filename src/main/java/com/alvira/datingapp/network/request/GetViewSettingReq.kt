/*
 * Fetches view settings with a GET that sends only the whitelabel and backend version numbers, the
 * same values addDefaults sends, and parses them into ViewSettings.
 */
package com.alvira.datingapp.network.request

import android.content.Context
import com.alvira.datingapp.network.response.handler.ViewSettingsResponseHandler
import com.alvira.datingapp.storage.model.ViewSettings

class GetViewSettingReq (context: Context): BaseRequest<ViewSettings>(
    context,
    "GET",
    "/auth/getViewSettings",
    ViewSettingsResponseHandler(),
    canUseOld = false
) {

    init {
        addParam("whitelabelId", 8)
        addParam("backendVersion", 15)
    }


}
