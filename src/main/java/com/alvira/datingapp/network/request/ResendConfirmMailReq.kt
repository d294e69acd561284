/*
 * Asks by POST to /user/resendConfirmMail, with no parameters, for the confirmation mail again;
 * the outcome is a Boolean.
 */
package com.alvira.datingapp.network.request

import android.content.Context
import com.alvira.datingapp.network.response.handler.BooleanResponseHandler

class ResendConfirmMailReq(context: Context) : BaseRequest<Boolean>(context, "POST", "/user/resendConfirmMail", BooleanResponseHandler())
