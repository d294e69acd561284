package com.alvira.datingapp.network.response

/** The backend answered {"e":[codes]}; the codes are ErrorCodes numbers. */
class BackendError(val codes: List<Int>) : Exception("Backend error $codes")
