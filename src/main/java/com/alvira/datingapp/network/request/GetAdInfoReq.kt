/*
 * Fetches ad information by GET to /shop/getAdInfo with no parameters; AdInfoResponseHandler turns
 * the answer into an AdInfo.
 */
package com.alvira.datingapp.network.request

import android.content.Context
import com.alvira.datingapp.network.response.handler.AdInfoResponseHandler
import com.alvira.datingapp.storage.model.AdInfo

class GetAdInfoReq(context: Context) : BaseRequest<AdInfo>(context, "GET", "/shop/getAdInfo", AdInfoResponseHandler())
