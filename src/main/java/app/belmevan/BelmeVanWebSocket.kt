/*
 * Keeps one OkHttp WebSocket to a server spoken to with the janus-protocol subprotocol, and moves
 * it through CallState values. connect opens the socket with a new inner listener, and that
 * listener's callbacks drive setState. send writes JSON at once when the state is STARTED and
 * queues it otherwise; setState flushes that queue on STARTED and drops the socket on ERROR. Each
 * listener carries its own active flag, so callbacks from a listener that was replaced or
 * disconnected are ignored.
 */
package app.belmevan

import app.analytics.BelmeVanPayload
import app.logging.LogManager
import app.meeting.rtc.MeetingAnalytics
import app.meeting2.CallState
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import java.util.concurrent.ConcurrentLinkedQueue

class BelmeVanWebSocket(private val gson: Gson, private val client: OkHttpClient) {
    /**
     * When false, send drops payloads. connect sets it back to true and disableSending sets it to
     * false.
     */
    private var active = true
    private val logger = LogManager.getLogger("BelmeVanWebSocket", "BelmeVan socket")
    /**
     * Holds JSON strings sent before STARTED. It is a concurrent queue because onOpen flushes it
     * from OkHttp's callback thread while send may add to it from elsewhere.
     */
    private val pendingMessages = ConcurrentLinkedQueue<String>()
    private var socket: WebSocket? = null
    private var state: CallState = CallState.DISCONNECTED
    private var listener: BelmeVanWebSocketListener? = null
    private var url: String? = null

    /**
     * Every state change goes through here and is reported to MeetingAnalytics.listener, whether
     * or not the state differs.
     */
    private fun setState(newState: CallState) {
        state = newState
        if (state == CallState.ERROR) {
            socket?.cancel()
            socket = null
        }
        if (state == CallState.STARTED) {
            // Flush queued messages until the socket refuses one
            var sent = true
            // A message is removed only after send returns true, so a refused message stays at the
            // head. For example, with [a, b], if send(a) is true and send(b) is false, [b] is
            // left.
            while (sent) {
                pendingMessages.peek()?.let {
                    if (socket?.send(it) == true) {
                        pendingMessages.remove()
                    } else {
                        sent = false
                    }
                } ?: run { sent = false }
            }
        }
        MeetingAnalytics.listener?.onBelmevanStateChanged(state)

    }

    private inner class BelmeVanWebSocketListener : WebSocketListener() {
        /**
         * Set to false by disconnect and reconnect, so late callbacks from an abandoned socket
         * cannot overwrite the current state.
         */
        var active: Boolean = true

        override fun onOpen(webSocket: WebSocket, response: Response) {
            logger.log("onOpen: $response")
            if (active) setState(CallState.STARTED)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            logger.error("onFailure: $response", t)
            if (active) setState(CallState.ERROR)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            logger.verbose("onMessage: $text")
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            logger.verbose("onMessage: $bytes}")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            logger.log("onClosing: $code $reason")
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            logger.log("onClosed: $code $reason")
            if (active) setState(CallState.DISCONNECTED)
        }
    }

    fun connect(url: String) {
        logger.log("connect $url")
        if (state.isConnecting() || !url.startsWith("wss://")) return
        this.url = url
        active = true
        // The state becomes STARTING before the socket exists, so sends made during the handshake
        // are queued.
        setState(CallState.STARTING)
        listener = BelmeVanWebSocketListener()
        socket = socket ?: Request.Builder()
            .url("$url/8188")
            .header("Sec-WebSocket-Protocol", "janus-protocol")
            .build()
            .let { client.newWebSocket(it, listener!!) }
    }

    fun disableSending() {
        active = false
        pendingMessages.clear()
    }

    fun disconnect() {
        logger.log("Trying to disconnect from $socket with state $state")
        // Deactivating the listener first stops the later onClosed from setting DISCONNECTED a
        // second time.
        listener?.active = false
        socket?.close(1000, null)
        if (socket != null) setState(CallState.DISCONNECTED)
        socket = null
    }

    fun reconnect() {
        // The old socket is cancelled rather than closed gracefully, and the state is RECONNECTING
        // before connect moves it to STARTING.
        if (socket != null) {
            // The old listener must no longer change the state
            listener?.active = false
            socket?.cancel()
            socket = null
            setState(CallState.RECONNECTING)
        }
        // Uses the last URL accepted by connect; if none was accepted, nothing happens.
        url?.let {
            connect(it)
        }
    }

    fun send(event: BelmeVanPayload?) {
        event?.let {
            val data = gson.toJson(it)
            if (active) {
                // In any state other than STARTED, the message waits in pendingMessages until
                // setState(STARTED) flushes it.
                if (state == CallState.STARTED) {
                    socket?.send(data)
                } else {
                    pendingMessages.add(data)
                }
            }
        }
    }
}
