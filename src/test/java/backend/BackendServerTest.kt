/*
 * Plain JUnit tests drive the BackendServer over HTTP with OkHttp. They cover device registration,
 * register and login, a match through a like, paid messages and coin purchases. call sends the
 * given query plus the current auth pairs and parses the JSON reply, whose data sits under
 * d.content and whose errors sit under e. Each test reassigns auth as it switches between
 * anonymous, Bob and Anna.
 */
package backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.HttpUrl
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** Talks to the backend stand-in in the app's URL form: query after a '/', POST fields as multipart parts. */
class BackendServerTest {
    private val server = BackendServer.start()
    private val client = OkHttpClient()
    /**
     * Appended to every query; empty until a device is registered.
     */
    private var auth = listOf<Pair<String, String>>()

    @After
    fun stop() = server.stop()

    private fun call(path: String, query: List<Pair<String, Any>>, form: List<Pair<String, String>> = listOf()): JsonObject {
        val url = HttpUrl.parse(server.baseUrl() + path)!!.newBuilder()
        (query + auth).forEach { url.addQueryParameter(it.first, it.second.toString()) }
        // Any value goes in through toString, so the gender 2 is sent as "2".
        val request = Request.Builder().url(url.build().toString().replace("?", "/"))
        // Without form fields the request stays a GET.
        if (form.isNotEmpty()) {
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            form.forEach { body.addFormDataPart(it.first, it.second) }
            request.post(body.build())
        }
        return client.newCall(request.build()).execute().use { JsonParser.parseString(it.body()!!.string()).asJsonObject }
    }

    /**
     * The content may be an object or an array, so it is left as a plain JsonElement.
     */
    private fun content(json: JsonObject) = json.getAsJsonObject("d").get("content")

    private fun connect(vararg params: Pair<String, Any>) = call("/auth/newConnect", params.toList())

    @Test
    fun registersLogsInMatchesAndPaysForMessages() {
        // The clientHash that registerDevice returns authenticates every later call.
        val hash = content(call("/auth/registerDevice", listOf("deviceId" to "d1", "osClient" to 2))).asJsonObject["clientHash"].asString
        auth = listOf("clientHash" to hash)
        // The password goes out as its md5 digest, never as plain text.
        val pwd = BackendServer.md5("secret12")
        val register = arrayOf("loginType" to "register", "email" to "bob@example.com", "password" to pwd,
            "username" to "Bob", "gender" to 2, "birthday" to "1990-01-02")
        val me = content(connect(*register)).asJsonObject
        // A new account starts with 50 coins.
        assertEquals(50, me["coinsCount"].asInt)
        // Repeating the same registration returns an error list instead of a second account.
        assertEquals("[1014,1010]", connect(*register)["e"].toString())

        // Logging in with the same digest yields the same userId.
        assertEquals(me["userId"], content(connect("loginType" to "login", "ident" to "bob@example.com", "password" to pwd)).asJsonObject["userId"])
        assertEquals("[1004]", connect("loginType" to "login", "ident" to "bob@example.com", "password" to BackendServer.md5("wrong"))["e"].toString())

        auth = listOf("clientHash" to hash, "userId" to me["userId"].asString)
        // Bob's likes, fetched from timestamp 0, carry Anna, whose like is then returned.
        val anna = content(call("/user/updateData", listOf("timestamp" to 0))).asJsonObject["likes"].asJsonArray[0].asJsonObject["userId"].asString
        val liked = call("/friendship/setRelation", listOf(), listOf("relations" to """[{"type":"like","userId":"$anna","removeRelations":true}]"""))
        assertEquals("[\"$anna\"]", content(liked).toString())
        // Likes in both directions make the relation MATCHED.
        assertEquals("MATCHED", content(call("/user/getProfile", listOf("foreignUserId" to anna))).asJsonObject["state"].asString)

        // Each send posts a one-element messages array whose shopItemId is the item bought for the
        // message.
        fun send(text: String, item: Int) = content(call("/chat/sendMessage", listOf(), listOf("messages" to
                """[{"foreignUserId":"$anna","message":"$text","clientMessageId":"$text","shopItemId":$item}]"""))).asJsonObject
        // The balance goes from 50 to 40, so item 1 costs 10.
        assertEquals(40, send("hello", 1)["coins"].asInt)
        // It then goes from 40 to 5, so item 32 costs 35.
        assertEquals(5, send("present", 32)["coins"].asInt)
        // With 5 coins left, the third send gets an error within its own message entry instead of
        // a coin count.
        assertEquals("[1112]", send("again", 1)["messages"].asJsonArray[0].asJsonObject["e"].toString())

        auth = listOf("clientHash" to hash, "userId" to anna)
        // Anna's inbox holds only the two messages that went through, both counted as new.
        val inbox = content(call("/user/updateData", listOf("timestamp" to 0))).asJsonObject
        assertEquals(listOf("hello", "present"), inbox["messages"].asJsonArray.map { it.asJsonObject["message"].asString })
        assertEquals(2, inbox["newMessageCount"].asInt)
    }

    @Test
    fun creditsCoinsOnlyForATokenMarkedPaidAndOnlyOnce() {
        // Registering a device works without osClient.
        val hash = content(call("/auth/registerDevice", listOf("deviceId" to "d2"))).asJsonObject["clientHash"].asString
        auth = listOf("clientHash" to hash)
        // A google login with a token returns a user id without any email or password.
        val id = content(connect("loginType" to "google", "token" to "g-token")).asJsonObject["userId"].asString
        auth = listOf("clientHash" to hash, "userId" to id)
        fun buy(token: String) = call("/shop/purchaseCoins", listOf(), listOf("transactionId" to token, "sku" to "coins_100"))

        // A token not yet marked paid is refused.
        assertEquals("[1136]", buy("paid.coins_100.1")["e"].toString())
        BackendServer.markPaid("paid.coins_100.1", "coins_100")
        // After marking it paid, the purchase credits 100 on top of the 50 starting coins, giving
        // 150.
        assertEquals(150, content(buy("paid.coins_100.1")).asJsonObject["coinCount"].asInt)
        // The same token used again is refused, so the coins are credited only once.
        assertEquals("[1135]", buy("paid.coins_100.1")["e"].toString())
    }
}
