package com.alvira.datingapp.network.response

/** Receives the outcome of BaseRequest.call: the handler's result, the backend's error codes, or a failure. */
interface ResponseListener<T> {
    fun onFinish(result: T)
    fun onBackendError(errors: List<*>)
    fun onRequestError(e: Exception?)
}
