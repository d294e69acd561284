package app.repo

import android.os.Handler
import android.os.Looper

/**
 * Delivers results on the calling thread when [sameThread] is set, otherwise on the main thread.
 */
abstract class ResultCallback(private val sameThread: Boolean = false) {

    /**
     * Set to false by the first dispatchResult; every later result goes to onNextResult.
     */
    private var firstDelivery = true

    // Called before errors and exceptions are delivered
    open fun onStart() {

    }

    open fun onException(e: Exception?) {

    }

    open fun onErrors(errorCodes: List<*>) {

    }

    open fun onFirstResult(data: Any?) {

    }

    open fun onNextResult(nextData: Any?) {

    }

    open fun onReceive(result: Any?) {

    }

    fun dispatchException(e: Exception?) {
        if (sameThread) {
            onStart()
            onException(e)
        } else {
            // Off-thread delivery is posted to the main looper. It runs after the current
            // main-thread work, in posting order.
            Handler(Looper.getMainLooper()).post {
                onStart()
                onException(e)
            }
        }
    }

    fun dispatchResult(data: Any?) {
        if (sameThread) {
            // onReceive runs for every result, before onFirstResult or onNextResult.
            onReceive(data)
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

    fun dispatchErrors(errors: List<*>) {
        if (sameThread) {
            onStart()
            onErrors(errors)
        } else {
            Handler(Looper.getMainLooper()).post {
                onStart()
                onErrors(errors)
            }
        }
    }
}
