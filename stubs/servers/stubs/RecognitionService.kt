// Stand-in for the recognition service behind the ACRCloud SDK, which can't be had here. It answers
// the identify requests of the SDK stand-in (stubs/acrcloud-sdk) on the program server's host: the
// broadcast on air, with its offset computed from where it stood and the clock, or no result.
// What is on air is set through onAir and offAir, which tries and tests use.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

object RecognitionService {
    // The access key the service knows; the app's accessKey string names it.
    const val ACCESS_KEY = "brirai-access-key"

    private class Broadcast(val acrid: String, val offsetMs: Long, val since: Long)

    @Volatile
    private var broadcast: Broadcast? = null

    fun onAir(acrid: String, offsetMs: Long) {
        broadcast = Broadcast(acrid, offsetMs, System.currentTimeMillis())
    }

    fun offAir() {
        broadcast = null
    }

    fun identify(exchange: HttpExchange) {
        val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split("&")
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }
        val onAir = broadcast
        val answer = when {
            form["access_key"] != ACCESS_KEY -> status(3001, "Invalid access key")
            onAir == null -> status(1001, "No result")
            else -> status(0, "Success").put("metadata", JSONObject().put("custom_files", JSONArray().put(
                JSONObject().put("acrid", onAir.acrid).put("play_offset_ms", onAir.offsetMs + System.currentTimeMillis() - onAir.since))))
        }
        ProgramServer.send(exchange, 200, "application/json", answer.toString().toByteArray())
    }

    private fun status(code: Int, msg: String) = JSONObject().put("status", JSONObject().put("code", code).put("msg", msg))
}
