/*
 * Logs out by POST to /auth/logout with no parameters; BooleanResponseHandler gives the outcome.
 */
package com.alvira.datingapp.network.request

import android.content.Context
import com.alvira.datingapp.network.response.handler.BooleanResponseHandler

class LogoutReq(context: Context) : BaseRequest<Boolean>(context, "POST", "/auth/logout", BooleanResponseHandler())
