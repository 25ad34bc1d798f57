// Stand-in for the program server's websocket host (the app's pinServerWebSocketHost), which can't
// be had here: a socket.io server on this machine that sends "changeState" with the bridget to
// every connected page when ProgramServer.changeBridgetState changes one.
package stubs

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOServer
import com.fasterxml.jackson.databind.ObjectMapper
import org.json.JSONObject

object BridgetSocket {
    const val PORT = 8090
    private var server: SocketIOServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        server = SocketIOServer(Configuration().apply { hostname = "localhost"; port = PORT; socketConfig.isReuseAddress = true }).apply { start() }
    }

    fun clients() = server!!.allClients.size

    fun send(bridget: JSONObject) {
        server!!.broadcastOperations.sendEvent("changeState", ObjectMapper().readValue(bridget.toString(), Map::class.java))
    }
}
