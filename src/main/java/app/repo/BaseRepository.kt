package app.repo

import android.content.Context
import com.alvira.datingapp.network.request.BaseRequest
import com.alvira.datingapp.network.response.ResponseListener
import java.util.concurrent.Executors

/**
 * Repository work runs on one serial background thread shared by all repositories; requests
 * answer through a ResultCallback.
 */
abstract class BaseRepository(val context: Context) {

    companion object {
        private var worker: Thread? = null
        private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "repository").also { worker = it } }
    }

    /** Runs [block] on the background thread, at once when already on it. */
    fun execute(block: () -> Unit) {
        if (Thread.currentThread() === worker) block() else executor.execute(block)
    }

    fun delegate(block: () -> Unit) = execute(block)

    /** Sends [req]; its result, error codes or exception reach [callback]. */
    fun <T> call(req: BaseRequest<T>, callback: ResultCallback<*>? = null) {
        req.call(object : ResponseListener<T> {
            override fun onFinish(result: T) {
                callback?.dispatchResult(result)
            }

            override fun onBackendError(errors: List<*>) {
                callback?.dispatchErrors(errors)
            }

            override fun onRequestError(e: Exception?) {
                callback?.dispatchException(e)
            }
        })
    }

    fun <T> sendRequest(req: BaseRequest<T>, callback: ResultCallback<*>?) = call(req, callback)
}
