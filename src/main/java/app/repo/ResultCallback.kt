/*
 * Base callback through which repositories hand back results, server error codes and exceptions,
 * either directly or by posting to the main looper. Failures run onStart and then onException or
 * onErrors. Results run onReceive and then onFirstResult or onNextResult. One flag picks between
 * the last two, so one instance can serve a request that reports more than once.
 */
package app.repo

import android.os.Handler
import android.os.Looper

/**
 * Delivers results on the calling thread when [sameThread] is set, otherwise on the main thread.
 */
abstract class ResultCallback<out T>(private val sameThread: Boolean = false) {

    /**
     * Cleared by the first delivered result and changed only where the hooks run, which is the
     * main thread when sameThread is false.
     */
    private var firstDelivery = true

    // Called before errors and exceptions are delivered
    open fun onStart() {

    }

    open fun onException(e: Exception?) {

    }

    open fun onErrors(errorCodes: List<Int>) {

    }

    open fun onFirstResult(data: @UnsafeVariance T) {

    }

    open fun onNextResult(nextData: @UnsafeVariance T) {

    }

    open fun onReceive(result: @UnsafeVariance T) {

    }

    fun dispatchException(e: Exception?) {
        if (sameThread) {
            onStart()
            onException(e)
        } else {
            // A new main-looper Handler is made on each call, so the hooks run later rather than
            // before dispatch returns.
            Handler(Looper.getMainLooper()).post {
                onStart()
                onException(e)
            }
        }
    }

    fun dispatchResult(data: @UnsafeVariance T) {
        if (sameThread) {
            onReceive(data)
            // onReceive sees every result, onFirstResult only the first, and onNextResult each
            // later one.
            if (firstDelivery) {
                firstDelivery = false
                onFirstResult(data)
            } else {
                onNextResult(data)
            }
        } else {
            Handler(Looper.getMainLooper()).post {
                onReceive(data)
                if (firstDelivery) {
                    firstDelivery = false
                    onFirstResult(data)
                } else {
                    onNextResult(data)
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST") // the codes of a BackendError
    fun dispatchErrors(errors: List<*>) {
        if (sameThread) {
            onStart()
            // The cast is unchecked, so a list holding non-Int codes is not rejected here.
            onErrors(errors as List<Int>)
        } else {
            Handler(Looper.getMainLooper()).post {
                onStart()
                onErrors(errors as List<Int>)
            }
        }
    }
}
