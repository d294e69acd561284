/*
 * Base for backend calls: subclasses choose method, path and handler and add parameters in their
 * constructors, then call() appends clientHash and userId, builds an OkHttp request and sends it
 * from a new thread with one shared client. GET parameters go into the URL query and POST
 * parameters into a multipart form body. The JSON reply goes to the ResponseHandler, and its
 * result or error reaches the optional ResponseListener on OkHttp's callback thread. Error codes
 * for an old app version, a bad client hash or an invalid user also show an update dialog or log
 * the user out before the listener hears of them.
 */
package com.alvira.datingapp.network.request

import android.content.Context
import android.text.TextUtils
import android.util.Log
import app.dialogs.BillingSupport
import app.dialogs.DialogUtils
import app.repo.SplashLoader
import app.repo.UserRepository
import app.errors.PaymentException
import com.alvira.datingapp.network.response.BackendError
import com.alvira.datingapp.network.response.ErrorCodes
import com.alvira.datingapp.network.response.ResponseListener
import com.alvira.datingapp.network.response.handler.ResponseHandler
import com.google.gson.JsonParser
import app.core.App
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * In this class we abstract all backend requests. It handles the request construction, the JSON deserialization
 * of the response and the error handling.
 */
abstract class BaseRequest<T>(
    protected val context: Context,
    private var method: String,
    path: String,
    val handler: ResponseHandler<T>,
    private var canUseOld: Boolean = true
) {

    /**
     * Only POST requests put parameters into this form body.
     */
    private val requestBody: MultipartBody.Builder = MultipartBody.Builder().setType(MultipartBody.FORM)
    /**
     * Built while the object is constructed; if base URL plus path does not parse, HttpUrl.parse
     * returns null and the !! throws.
     */
    private val urlBuilder: HttpUrl.Builder = HttpUrl.parse(buildUrl() + path)!!.newBuilder()
    /**
     * Set by every accepted addParam or addImageParam call; decides whether a POST sends the
     * multipart body or an empty one.
     */
    private var hasParam: Boolean = false

    companion object {
        /**
         * Shared by all requests, with 120-second connect, read and write timeouts.
         */
        val client: OkHttpClient =
            OkHttpClient.Builder().connectTimeout(120, TimeUnit.SECONDS).readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS).build()
    }

    fun addParam(key: String, value: Double) {
        addParam(key, value.toString())
    }

    fun getHttpRequest(): Request {
        var url = urlBuilder.build().url().toString()
        // Every "?" becomes "/", so ".../chat/getChatList?activeChats=true&limit=20" becomes
        // ".../chat/getChatList/activeChats=true&limit=20"; a URL without a query just gets a
        // trailing slash.
        url = if (url.indexOf("?") >= 0) url.replace("?", "/") else "${url}/"

        val builder: Request.Builder = Request.Builder()
        builder.url(url)
        builder.header("User-Agent", App.from(context).settings.getUserAgent())

        // Any other method keeps the builder's default GET.
        if (method == "POST") {
            // With no parameters an empty byte body is sent, because OkHttp's post needs a body.
            builder.post(if (this.hasParam) requestBody.build() else RequestBody.create(null, ByteArray(0)))
        }

        return builder.build()
    }


    fun addParam(key: String, value: Float) {
        addParam(key, value.toString())
    }

    fun addParam(key: String, value: Int) {
        addParam(key, value.toString())
    }

    fun addParam(key: String, value: Long) {
        addParam(key, value.toString())
    }

    fun addParam(key: String, value: String?) {
        // A null or empty key or value is dropped and leaves hasParam unchanged, e.g.
        // addParam("birthday", null) adds nothing.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            hasParam = true

            if (this.method == "GET") {
                urlBuilder.addQueryParameter(key, value)
            }
            if (this.method == "POST") {
                requestBody.addFormDataPart(key, value!!)
            }
        }
    }

    fun addParam(key: String, value: Boolean) {
        addParam(key, value.toString())
    }

    /**
     * Runs on the worker thread right before the request is built, and always writes to the URL
     * query, even for POST; calling call() twice on one object adds these values twice.
     */
    private fun addDefaultParams() {
        if (hasClient()) {
            urlBuilder.addQueryParameter("clientHash", App.from(context).settings.clientHash)
        }
        if (hasUser()) {
            val user = App.from(context).user

            urlBuilder.addQueryParameter("userId", user?.id)
        }
    }

    // The "backend.url" system property points the app at another backend (e.g. a stand-in on loopback).
    private fun buildUrl(): String {
        return System.getProperty("backend.url") ?: "https://api.backend.example"
    }

    /**
     * Values starting with "http" are sent as plain text; anything else is read as a local path
     * and uploaded as an image/jpeg part whose file name is that path.
     */
    fun addImageParam(key: String, fileName: String) {
        if (!TextUtils.isEmpty(fileName)) {
            hasParam = true
            if (fileName.startsWith("http")) {
                addParam(key, fileName)
            } else {
                // Strips the scheme, e.g. "file:/data/x.jpg" becomes "/data/x.jpg".
                val file = fileName.replace("file:", "")
                requestBody.addFormDataPart(
                    key,
                    file,
                    RequestBody.create(MediaType.parse("image/jpeg"), File(file))
                )
            }
        }
    }

    /**
     * Returns at once; the network check and request building happen on a new thread, so even the
     * "No network detected!" error reaches the listener off the calling thread.
     */
    fun call(listener: ResponseListener<T>? = null, checkNetwork: Boolean = true) {
        Thread(Runnable {

            if (checkNetwork && !BillingSupport.isConnected(context)) {
                listener?.onRequestError(PaymentException("No network detected!"))
                return@Runnable
            }

            addDefaultParams()
            val okHttpRequest = getHttpRequest()
            // enqueue hands the call to OkHttp's dispatcher, so the started thread ends right
            // after this.
            client.newCall(okHttpRequest).enqueue(object : Callback {
                override fun onResponse(call: Call?, response: Response?) {
                    try {
                        val body = response?.body()
                        val responseString = body?.string()
                        val result =
                            handler.handleResponse(context, JsonParser().parse(responseString).asJsonObject)
                        listener?.onFinish(result)
                    } catch (backendError: BackendError) {
                        Log.e("Request", "Backend sent an error!", backendError)

                        val codes = backendError.codes
                        // The checks are exclusive and in this order, so an old app version wins
                        // over client-hash and user errors in the same reply.
                        if (codes.contains(ErrorCodes.APP_VERSION_OLD.errorNumber)) {
                            DialogUtils.showUpdateDialog(context)
                        } else if (codes.contains(ErrorCodes.CLIENTHASH_INVALID.errorNumber) ||
                            codes.contains(ErrorCodes.CLIENTHASH_NOT_SET.errorNumber)
                        ) {
                            // Cached data is cleared before logging out when the client hash is
                            // invalid or missing.
                            SplashLoader(context).clearCache()
                            UserRepository(context).logout()
                        } else if (codes.contains(ErrorCodes.USER_INVALID.errorNumber)) {
                            UserRepository(context).logout()
                        }

                        // The listener is told only after the dialog or logout has run.
                        listener?.onBackendError(codes)
                    } catch (ex: Exception) {
                        Log.e("Request", "Cannot parse backend response!", ex)
                        listener?.onRequestError(ex)
                    }
                    // Closed on both the success and the error path to release the connection.
                    response?.close()
                }

                override fun onFailure(call: Call, e: IOException) {
                    // Transport failures reach the listener as is; there is no retry.
                    listener?.onRequestError(e)
                }
            })

        }).start()
    }

    protected fun hasClient(): Boolean {
        // Used by addDefaultParams to decide whether clientHash is sent.
        return !TextUtils.isEmpty(App.from(context).settings.clientHash)
    }

    protected fun hasUser(): Boolean {
        return App.from(context).user != null
    }

}
