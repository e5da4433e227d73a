/*
 * Stand-in for the app's own server, which can't be had here: a small in-memory server written from
 * the app's API interfaces and the way its services read the replies. HTTP and the chat WebSocket are
 * served by okhttp3's MockWebServer. The SMS gateway and the chat model are stand-ins too: codes are
 * printed and kept for tests, and a chat reply is made from what was sent.
 */
package com.obdezo.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class BackendStub(
    /** The version common/getVersion offers, and whether updating to it is forced. */
    @Volatile var latestVersion: String = System.getProperty("backend.latestVersion", "1.1"),
    @Volatile var forcedUpdate: Boolean = System.getProperty("backend.forced", "false").toBoolean(),
    private val productsFile: File = File(System.getProperty("backend.products", "stubs/backend/products.json"))
) {
    private class Account(val id: UUID, val phone: String, var password: String, var name: String = "", var paidSet: Int = 0)
    private class Order(val userId: String, val productId: String, var paid: Boolean = false)

    private val gson = Gson()
    private val server = MockWebServer()
    private val codes = ConcurrentHashMap<String, String>()
    private val accounts = ConcurrentHashMap<String, Account>()
    private val tokens = ConcurrentHashMap<String, Account>()
    private val orders = ConcurrentHashMap<String, Order>()
    private val ids = AtomicLong(System.currentTimeMillis())

    /** The user ids the chat socket was opened with, in order. */
    val chatUsers = java.util.concurrent.CopyOnWriteArrayList<String?>()

    /** What aipersona/savePersona kept, by persona id. */
    val personas = ConcurrentHashMap<Long, JsonObject>()

    /** Base URL of the HTTP routes; the chat socket is at chatUrl. */
    val baseUrl: String get() = server.url("/").toString()
    val chatUrl: String get() = baseUrl.replaceFirst("http", "ws") + "chat"

    fun start(port: Int = 0): BackendStub {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@BackendStub) { route(request) }
        }
        server.start(port)
        return this
    }

    /** The SMS code last sent to this phone for this scene. */
    fun sentCode(phone: String, scene: String): String? = codes["$phone/$scene"]

    /** The order numbers made for this user. */
    fun ordersOf(userId: String): Set<String> = orders.filterValues { it.userId == userId }.keys

    /** Marks an order paid, as the payment provider would report; only tests call this. */
    fun markPaid(orderNo: String) {
        orders[orderNo]?.paid = true
    }

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        val body = request.body.readUtf8()
        val json = if (body.startsWith("{")) JsonParser.parseString(body).asJsonObject else JsonObject()
        val caller = tokens[request.getHeader("Authorization")?.removePrefix("Bearer ") ?: ""]
        return when (path) {
            "/chat" -> MockResponse().withWebSocketUpgrade(ChatSocket(request.getHeader("X-User-Id")))
            "/user/sendValidateCode" -> sendCode(json.str("phoneNo"), json.str("scene"))
            "/user/loginOrRegister" -> loginOrRegister(json)
            "/user/profile" -> caller?.takeIf { it.id.toString() == json.str("user_id") }
                ?.let { reply(userJson(it, tokenOf(it))) } ?: MockResponse().setResponseCode(401)
            "/user/editUserName" -> accounts.values.find { it.id.toString() == json.str("user_id") }
                ?.let { it.name = json.str("user_name"); reply(userJson(it, tokenOf(it))) } ?: MockResponse().setResponseCode(404)
            "/user/logout" -> reply(caller?.takeIf { it.id.toString() == json.str("user_id") }
                ?.let { tokens.values.remove(it); true } ?: false)
            "/user/removeAccount" -> reply(caller?.takeIf { it.id.toString() == json.str("user_id") }
                ?.let { tokens.values.remove(it); accounts.remove(it.phone); true } ?: false)
            "/common/getVersion" -> reply(listOf(latestVersion, if (forcedUpdate) "forced" else "optional"))
            "/aipersona/savePersona" -> savePersona(json)
            "/api/pay/alipay/fetchProductInfoForAndroid" -> caller?.let { products(it) } ?: MockResponse().setResponseCode(401)
            "/api/pay/alipay/prepay" -> caller?.let { prepay(it, json) } ?: MockResponse().setResponseCode(401)
            "/api/pay/alipay/restore" -> reply(orders.values.any { it.paid && it.userId == request.requestUrl!!.queryParameter("userId") })
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun sendCode(phone: String, scene: String): MockResponse {
        if (!Regex("\\d{11}").matches(phone)) return reply(mapOf("code" to "1", "message" to "手机号格式不正确"))
        val code = (100000..999999).random().toString()
        codes["$phone/$scene"] = code
        println("[sms stand-in] $scene code for $phone: $code")
        return reply(mapOf("code" to "0", "message" to "OK"))
    }

    private fun loginOrRegister(json: JsonObject): MockResponse {
        val phone = json.str("phoneNo")
        val scene = json.str("scene")
        val account = accounts[phone]
        val error = when (scene) {
            "register" -> when {
                account != null -> "该手机号已注册"
                json.str("password").isEmpty() -> "请输入密码"
                else -> checkCode(phone, scene, json.str("validateCode"))
            }
            "loginWithVcode" -> if (account == null) "该手机号未注册" else checkCode(phone, scene, json.str("validateCode"))
            "loginWithPsw" -> if (account == null || account.password != json.str("password")) "手机号或密码错误" else null
            else -> "不支持的登录方式"
        }
        if (error != null) return reply(mapOf("err_code" to "1", "err_msg" to error, "anonymous" to false, "paid_set" to 0))
        val user = account ?: Account(UUID.randomUUID(), phone, json.str("password")).also { accounts[phone] = it }
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        return reply(userJson(user, token))
    }

    private fun checkCode(phone: String, scene: String, code: String): String? =
        if (code.isNotEmpty() && codes.remove("$phone/$scene", code)) null else "验证码错误"

    private fun tokenOf(account: Account) = tokens.entries.firstOrNull { it.value === account }?.key

    private fun userJson(account: Account, token: String?) = mapOf(
        "user_id" to account.id.toString(), "user_name" to account.name, "token" to token,
        "anonymous" to false, "err_code" to "0", "err_msg" to "", "paid_set" to account.paidSet
    )

    private fun savePersona(json: JsonObject): MockResponse {
        if (json.str("personaContent").isBlank()) return MockResponse().setBody("EMPTY_CONTENT")
        personas[json.get("personaId").asLong] = json
        return MockResponse().setBody("OK")
    }

    private fun products(account: Account): MockResponse {
        val paid = orders.values.filter { it.paid && it.userId == account.id.toString() }.map { it.productId }
        val list = JsonParser.parseString(productsFile.readText()).asJsonArray
        list.forEach { it.asJsonObject.addProperty("subscribed", it.asJsonObject.str("appStoreId") in paid) }
        return reply(list)
    }

    private fun prepay(account: Account, json: JsonObject): MockResponse {
        val orderNo = "order-${ids.incrementAndGet()}"
        orders[orderNo] = Order(account.id.toString(), json.str("productId"))
        return MockResponse().setBody(orderNo)
    }

    private fun reply(value: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(value))

    private fun JsonObject.str(key: String): String = get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""

    /** The chat socket: each `{"msgType":"1", …Message}` gets one reply Message. */
    private inner class ChatSocket(private val userId: String?) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            chatUsers += userId
            webSocket.send("SYSTEM: connected $userId")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = JsonParser.parseString(text).asJsonObject
            if (msg.str("msgType") != "1") return
            msg.remove("msgType")
            msg.addProperty("id", ids.incrementAndGet())
            msg.addProperty("received", true)
            msg.addProperty("timestamp", System.currentTimeMillis())
            msg.add("text", answer(msg)?.let { gson.toJsonTree(it) } ?: com.google.gson.JsonNull.INSTANCE)
            webSocket.send(msg.toString())
        }

        /** The model's stand-in: echoes the text with what the persona fields say; null when the persona is unknown. */
        private fun answer(msg: JsonObject): String? {
            val text = msg.str("text")
            val aiName = msg.str("aiName")
            return when (msg.get("aiPersonaType")?.asInt) {
                1 -> "$aiName（${msg.str("aiPersonaTags").ifEmpty { "无标签" }}）：你说「$text」"
                2, 3 -> personas[msg.get("aiPersonaId")?.takeIf { !it.isJsonNull }?.asLong]?.let {
                    val target = it.str("analyzeTarget").ifEmpty { null }?.let { name -> "，学$name" } ?: ""
                    "$aiName（人设：${it.str("personaContent").take(20)}$target）：你说「$text」"
                }
                else -> "$aiName：你说「$text」"
            }
        }
    }
}

/** Runs the stand-in alone: port from -Dbackend.port (default 8080). */
fun main() {
    val backend = BackendStub().start(System.getProperty("backend.port", "8080").toInt())
    println("backend stand-in at ${backend.baseUrl} (chat socket ${backend.chatUrl})")
    Thread.currentThread().join()
}
