/*
 * Fetches hotspots by GET to /stream/getHotspots with no parameters; HotspotsResponseHandler turns
 * the answer into a list of Hotspot.
 */
package com.alvira.datingapp.network.request

import android.content.Context
import com.alvira.datingapp.network.response.handler.HotspotsResponseHandler
import com.alvira.datingapp.storage.model.Hotspot

class HotspotsReq(context: Context) : BaseRequest<List<Hotspot>>(context, "GET", "/stream/getHotspots", HotspotsResponseHandler())
