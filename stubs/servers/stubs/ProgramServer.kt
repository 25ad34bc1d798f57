// Stand-in for the program server that rai.brirai.client.PinServerClient calls, which can't be had
// here: the JDK's HTTP server on this machine (the app's pinServerHost), serving the programs,
// bridgets and covers of stubs/data and keeping the registered devices in memory. An error
// carries a "data" message, which the app shows. The recognition service (RecognitionService)
// answers on the same host, the websocket (BridgetSocket) beside it.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object ProgramServer {
    const val PORT = 8089
    private val data = JSONObject(String(resource("programs.json")!!))
    private val programs = data.getJSONArray("programs")
    private val bridgets = data.getJSONObject("bridgets")
    private val devices = ConcurrentHashMap.newKeySet<String>()
    private var server: HttpServer? = null

    @Synchronized
    fun start() {
        BridgetSocket.start()
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("localhost", PORT), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/public/") { answer(it) }
            createContext("/v1/identify") { RecognitionService.identify(it) }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The control through which a try or a test changes a bridget's state; connected pages hear of it. */
    fun changeBridgetState(bridgetId: String, state: String) {
        for (dir in bridgets.keys()) {
            val list = bridgets.getJSONArray(dir)
            for (i in 0 until list.length()) {
                val bridget = list.getJSONObject(i)
                if (bridget.getString("_id") == bridgetId) {
                    bridget.put("state", state)
                    BridgetSocket.send(bridget)
                }
            }
        }
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/public/").split("/")
        val post = exchange.requestMethod == "POST"
        val deviceId = if (post) JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).optString("deviceId") else ""
        val program = if (path.size >= 3 && path[1] == "deployDirectory") find("deployDir", path[2]) else null
        when {
            post && path == listOf("users") ->
                if (deviceId.isNotEmpty() && devices.add(deviceId)) reply(exchange, 201, deviceId)
                else reply(exchange, 409, "Dispositivo già registrato")
            post && path == listOf("users", "login") ->
                if (deviceId in devices) reply(exchange, 200, deviceId) else reply(exchange, 401, "Dispositivo non registrato")
            post && path == listOf("users", "authorizeAcr") ->
                if (deviceId in devices) reply(exchange, 200, deviceId) else reply(exchange, 403, "Dispositivo non autorizzato al riconoscimento")
            path == listOf("programs") -> reply(exchange, 200, programs)
            program != null && path.size == 3 -> reply(exchange, 200, program)
            program != null && path.size == 4 && path[3] == "bridgets" -> reply(exchange, 200, bridgets.getJSONArray(path[2]))
            path.size == 3 && path[2] == "cover" && find("_id", path[1]) != null ->
                send(exchange, 200, "image/png", resource("covers/" + path[1] + ".png")!!)
            path.size >= 3 && path[1] == "deployDirectory" -> reply(exchange, 404, "Programma non trovato")
            else -> reply(exchange, 404, "Risorsa non trovata")
        }
    }

    private fun find(key: String, value: String): JSONObject? =
        (0 until programs.length()).map { programs.getJSONObject(it) }.firstOrNull { it.getString(key) == value }

    private fun resource(name: String): ByteArray? = ProgramServer::class.java.getResourceAsStream("/$name")?.use { it.readBytes() }

    fun reply(exchange: HttpExchange, status: Int, data: Any) =
        send(exchange, status, "application/json", JSONObject().put("data", data).toString().toByteArray())

    fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
