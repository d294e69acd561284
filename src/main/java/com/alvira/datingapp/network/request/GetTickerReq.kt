/*
 * Fetches ticker entries by GET to /stream/getTicker with no parameters; TickerResponseHandler
 * yields a list of Ticker.
 */
package com.alvira.datingapp.network.request

import android.content.Context
import com.alvira.datingapp.network.response.handler.TickerResponseHandler
import com.alvira.datingapp.storage.model.Ticker

class GetTickerReq(context: Context) : BaseRequest<List<Ticker>>(context, "GET", "/stream/getTicker", TickerResponseHandler())
