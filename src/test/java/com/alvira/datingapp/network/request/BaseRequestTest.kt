/*
 * Runs real request classes against a local HTTP server on a free port, so response parsing and
 * callback dispatch can be checked without the app's backend. Before each test the server starts,
 * the backend.url property is pointed at it and a client hash is stored. Each test sets the body
 * the handler returns, sends one request through send, and then checks which listener callback
 * fired and the path and method the handler recorded. The property is cleared and the server
 * stopped after each test.
 */
package com.alvira.datingapp.network.request

import android.app.Application
import org.robolectric.RuntimeEnvironment
import app.core.App
import com.alvira.datingapp.network.response.ErrorCodes
import com.alvira.datingapp.network.response.ResponseListener
import com.alvira.datingapp.storage.model.User
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BaseRequestTest {
    /**
     * Robolectric's application, needed by App.from and by the request constructors.
     */
    private val context: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: HttpServer
    /**
     * Body sent back for every request; each test sets it before calling send, because the handler
     * reads it anew on each exchange.
     */
    private var answer = ""
    /**
     * Written on the server's handler thread and read by the test only after a listener callback
     * has fired.
     */
    private var seenPath = ""
    private var seenMethod = ""

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, and a backlog of 0 leaves the queue length to
        // the system default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The root context matches every path, so one handler answers every request and records
        // what it saw.
        server.createContext("/") { exchange ->
            seenPath = exchange.requestURI.path
            seenMethod = exchange.requestMethod
            val body = answer.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // Built from the port the server actually got, because port 0 is only resolved when the
        // server starts.
        System.setProperty("backend.url", "http://127.0.0.1:${server.address.port}")
        // This hash reappears in the path that the first test checks.
        App.from(context).settings.clientHash = "abc"
    }

    @After
    fun stopServer() {
        // Cleared before the stop, so the property never outlives this test's server.
        System.clearProperty("backend.url")
        server.stop(0)
    }

    /**
     * Records whichever of the three callbacks fires and releases the latch, so the test thread
     * can wait on a single request.
     */
    private class Outcome<T> : ResponseListener<T> {
        val done = CountDownLatch(1)
        var result: T? = null
        var errors: List<*>? = null
        var failure: Exception? = null
        override fun onFinish(result: T) { this.result = result; done.countDown() }
        override fun onBackendError(errors: List<*>) { this.errors = errors; done.countDown() }
        override fun onRequestError(e: Exception?) { failure = e; done.countDown() }
    }

    /**
     * call gets false as its second argument. The result of await is ignored, so if no callback
     * comes within 10 seconds the outcome holds only nulls and the test's assertions fail instead.
     */
    private fun <T> send(request: BaseRequest<T>): Outcome<T> {
        val outcome = Outcome<T>()
        request.call(outcome, false)
        outcome.done.await(10, TimeUnit.SECONDS)
        return outcome
    }

    @Test
    fun requestReachesTheSetBackendAndGetsTheHandlersResult() {
        answer = """{"d":{"content":{"userId":"7","name":"Anna"}}}"""
        val outcome = send(GetUserReq(context))

        assertEquals(null, outcome.failure)
        assertEquals("Anna", outcome.result!!.username)
        // query parameters ride in the path: '?' becomes '/'
        assertEquals("/user/getUser/clientHash=abc", seenPath)
    }

    @Test
    fun backendErrorCodesReachOnBackendError() {
        // Backend errors arrive as the "e" array of numbers, here holding one known code.
        answer = """{"e":[${ErrorCodes.EMAIL_CHANGE_TO_OFTEN.errorNumber}]}"""
        val outcome = send<User>(SaveUserReq(context, User()))

        assertEquals(listOf(ErrorCodes.EMAIL_CHANGE_TO_OFTEN.errorNumber), outcome.errors)
    }

    @Test
    fun postWithoutParametersIsSentAsPost() {
        // An empty content array keeps the parsed result trivial, so only the HTTP method is under
        // test.
        answer = """{"d":{"content":[]}}"""
        val outcome = send(LogoutReq(context))

        assertEquals(null, outcome.failure)
        assertEquals("POST", seenMethod)
    }

    @Test
    fun nullSideDataLeavesTheResult() {
        // An explicit null for "p" beside a normal "d" must neither cause a failure nor drop the
        // parsed user.
        answer = """{"p":null,"d":{"content":{"userId":"7","name":"Anna"}}}"""
        val outcome = send(GetUserReq(context))

        assertEquals(null, outcome.failure)
        assertEquals("Anna", outcome.result!!.username)
    }
}
