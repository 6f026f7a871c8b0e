/*
 * Keeps one OkHttp WebSocket open to a Janus server and matches outgoing JSON messages to their
 * replies by transaction id. Messages that have no transaction go to listeners keyed by the
 * "janus" type or by the sender handle. sendEvent serializes a message, registers a
 * PendingResponseHandler under its transaction and sends it. The inner socket listener parses each
 * frame, reports it to the BelmeVan connection and calls the matching handler, removing that
 * handler once it returns true. Connection state is kept in `state` and pushed to the state
 * observer, and sendMessageBlocking wraps sendEvent in a coroutine bounded by a 10 second timeout.
 */
package janus.server

import app.belmevan.BelmeVanServerConnection
import app.janus.event.JanusEvent
import app.logging.LogManager
import app.meeting.rtc.ConnectionObserver
import app.meeting.rtc.MeetingAnalytics
import app.meeting.rtc.OnceContinuation
import app.meeting.rtc.randomString
import app.meeting.rtc.removeEntries
import app.meeting2.CallState
import app.security.VerificationException
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import janus.message.CreateSessionEvent
import janus.message.JanusMessage
import janus.response.ErrorResultData
import janus.response.ResultData
import janus.response.SessionResponse
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import net.evvotec.anymeeting.janus.janus.rtc.RtcDataChannelListener
import com.google.gson.JsonSyntaxException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

class JanusWebSocket internal constructor(private val gson: Gson, private val client: OkHttpClient, private val belmeVanServerConnection: BelmeVanServerConnection) {
    private val log = LogManager.createLogger("JanusWebSocket", "Janus socket")
    /**
     * Generated transactions are this value followed by the counter, so the first one is the uuid
     * followed by "1", and ids do not repeat within one instance.
     */
    private val uuid = UUID.randomUUID().toString()
    private val instanceId = "An" + randomString(10)
    private val transactionCounter = AtomicInteger(1)
    /**
     * A handler returns true when it has finished with its transaction; returning false keeps it
     * registered for a later message carrying the same transaction.
     */
    private val pendingResponses = ConcurrentHashMap<String, (JSONObject) -> Boolean>()
    /**
     * Used only for messages without a transaction, looked up by their "sender" field.
     */
    private val handleListeners = ConcurrentHashMap<Long, RtcDataChannelListener>()
    /**
     * Keyed by the "janus" type value; every message of that type reaches its listener, whether or
     * not it also matches a transaction or handle.
     */
    private val pluginListeners = ConcurrentHashMap<String, RtcDataChannelListener>()
    private var state = CallState.DISCONNECTED
    private var listener: JanusSocketListener? = null
    private var socket: WebSocket? = null
    private var serverUrl: String? = null
    private var stateListener: ConnectionObserver? = null

    private inner class JanusSocketListener: WebSocketListener() {
        // cleared when a reconnect replaces this socket, so its late events are ignored
        var active = true

        /**
         * A null listener makes this a no-op; only JSON syntax errors are caught here, and other
         * exceptions propagate to handleMessage's catch.
         */
        private fun dispatchPluginEvent(data: JSONObject, eventListener: RtcDataChannelListener?) {
            if (eventListener != null) {
                try {
                    val pluginEvent = gson.fromJson(data.toString(), JanusEvent::class.java)
                    if (pluginEvent != null) {
                        eventListener.onDataChannelMessage(pluginEvent)
                    }
                } catch (e: JsonSyntaxException) {
                    log.error("plugin event error", e)
                }
            }
        }

        private fun handleMessage(data: String) {
            try {
                val json = JSONObject(data)

                // optString yields an empty string for a missing key, so the isNullOrEmpty check
                // below also covers messages with no transaction.
                val transaction = json.optString("transaction")
                val type = json.optString("janus")

                json.optJSONObject("body")?.let { body ->
                    body.optString("request")?.let { request ->
                        log.i("recv: $request $transaction", category = "Janus short")
                    }
                }

                log.i("recv: $type $transaction", category = "Janus short")

                belmeVanServerConnection.notifyReceiveJanusEvent(type, transaction, json)
                // The type listener runs first, so a single message can reach both a plugin
                // listener and a handle listener or pending handler.
                dispatchPluginEvent(json, pluginListeners[type])
                if (transaction.isNullOrEmpty()) {
                    // optLong returns 0 when "sender" is missing, so such events are looked up
                    // under handle 0.
                    dispatchPluginEvent(json, handleListeners[json.optLong("sender")])
                } else {
                    pendingResponses[transaction]?.let {
                        // An "ack" reply makes the blocking callback return false, so the entry
                        // stays until the final reply with the same transaction arrives.
                        if (it.invoke(json)) {
                            pendingResponses.remove(transaction)
                        }
                    }
                }
            } catch(e: Exception) {
                log.error("message error", e)
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            log.debug("Received - data: $text")
            if (active) {
                handleMessage(text)
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            log.debug("Received - data: $bytes")
            if (active) {
                handleMessage(bytes.utf8())
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            log.debug("on closing ${hashCode()} : $code $reason")
            MeetingAnalytics.listener?.onJanusError("$code $reason")
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            log.i("Janus WebSocket closed", category = "Meeting connection")
            log.debug("on closed ${hashCode()}: $code $reason")
            // The BelmeVan notification is sent even from a deactivated listener; only the state
            // change and analytics are gated on `active`.
            belmeVanServerConnection.notifyReceiveJanusEvent("disconnected", null, JSONObject().apply {
                put("server", serverUrl)
            })
            if (active) {
                updateState(CallState.DISCONNECTED)
                MeetingAnalytics.listener?.onJanusError("$code $reason")
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            log.warn("on failure ${hashCode()} : $response", t)
            belmeVanServerConnection.notifyReceiveJanusEvent("error", null, JSONObject().apply {
                put("server", serverUrl)
            })
            if (active) {
                updateState(CallState.ERROR)
                MeetingAnalytics.listener?.onJanusError(t.message)
                val error = ErrorResultData(-1, "Socket connection error")
                // Each waiting handler receives a synthetic ResultData with error code -1 and its
                // own transaction, so callers get an error result instead of waiting for a reply
                // that will not come.
                pendingResponses.removeEntries { transaction, responseListener ->
                    responseListener.invoke(JSONObject(gson.toJson(ResultData<Any>(error, transaction))))
                }
            }
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            log.i("Janus WebSocket connected", category = "Meeting connection")
            log.debug("on opened ${hashCode()}: $response")
            belmeVanServerConnection.notifyReceiveJanusEvent("connected", null, JSONObject().apply {
                put("server", serverUrl)
            })
            if (active) {
                updateState(CallState.STARTED)
            }
        }
    }

    /**
     * Picks one of three decodings based on the requested type, and returns the callback's verdict
     * on whether the transaction is finished.
     */
    private inner class PendingResponseHandler<T>(private val responseType: Class<T>?, private val callback: (ResultData<T>?, T?, Exception?) -> Boolean): (JSONObject) -> Boolean {
        override fun invoke(data: JSONObject): Boolean {
            // When the caller asked for JSONObject itself, the raw message is passed through
            // unparsed.
            return if (responseType?.isInstance(data) == true) {
                callback(null, data as T?, null)
            } else {
                try {
                    // True when responseType is ResultData or one of its supertypes; the untyped
                    // ResultData is then handed over as both the result and the data.
                    if (responseType?.isAssignableFrom(ResultData::class.java) == true) {
                        val result = gson.fromJson(data.toString(), ResultData::class.java)
                        callback(result as ResultData<T>?, result as T?, result.error?.let { it.toException() })
                    } else {
                        // Otherwise the message is parsed as ResultData<responseType>, and the
                        // payload comes from `data`, falling back to `pluginData.data` for plugin
                        // replies.
                        val resultType = TypeToken.getParameterized(ResultData::class.java, responseType).type
                        val result = gson.fromJson<ResultData<T>>(data.toString(), resultType)
                        callback(result, result.data ?: result.pluginData?.data, result.error?.let { it.toException() })
                    }
                } catch (e: JsonSyntaxException) {
                    log.warn("Failed to parse $data", e)
                    // On a parse failure the callback gets only the exception, and its return
                    // value decides whether the entry is removed.
                    callback(null, null, e)
                }
            }
        }
    }

    private fun updateState(newState: CallState) {
        log.debug("state changed $newState")
        state = newState

        stateListener?.onSocketStateChanged(newState)

        // Cancelling the socket and dropping the reference lets the next connect open a fresh
        // socket instead of returning early or reusing the failed one.
        if (newState == CallState.ERROR) {
            socket?.cancel()
            socket = null
        }
    }

    fun getState(): CallState {
        return state
    }

    fun connect(url: String) {
        log.debug("connect to $url")

        // A connect while the state is active returns before touching the listener, URL or socket.
        if (state.isActive) {
            //do nothing
            return
        }

        updateState(CallState.STARTING)

        // A new listener is installed on every accepted call, but a socket is only opened when
        // none exists, so the new listener is attached to a socket only if the old one was
        // cleared.
        val socketListener = JanusSocketListener()
        listener = socketListener

        serverUrl = url
        MeetingAnalytics.listener?.janusServer = url

        belmeVanServerConnection.setJanusEndpoint(url, instanceId)
        belmeVanServerConnection.notifySendJanusEvent("connecting", null, JSONObject().apply {
            put("server", url)
            put("instance", instanceId)
        }.toString())

        // reconnect, disconnect and the ERROR state all clear `socket`, which is what allows a new
        // one to be created here.
        if (socket == null) {
            val request = Request.Builder()
                .url(url)
                .header("Sec-WebSocket-Protocol", "janus-protocol")
                .build()

            socket = client.newWebSocket(
                request,
                socketListener
            )
        }
    }

    fun disconnect() {
        log.debug("Trying to disconnect from $socket with state $state")
        // Deactivating first stops the later onClosed callback from reporting DISCONNECTED a
        // second time and from sending analytics for a close this method started.
        listener?.active = false
        socket?.let{
            it.close(1000, null)
            updateState(CallState.DISCONNECTED)
        }
        socket = null
        // The observer is dropped after updateState, so it still receives the DISCONNECTED change.
        stateListener = null
        pendingResponses.clear()
        pluginListeners.clear()
    }

    /**
     * Opens a new socket while the old one stays open; the old one is closed only when an "ack"
     * arrives on the new connection. With no previous socket this is a plain connect, and before
     * any connect it does nothing.
     */
    fun reconnect() {
        serverUrl?.let { serverUrl ->
            socket?.let { socket ->
                listener?.active = false
                this.socket = null
                updateState(CallState.RECONNECTING)
                setPluginListener("ack", object: RtcDataChannelListener {
                    override fun onDataChannelMessage(pluginEvent: JanusEvent) {
                        socket.close(1000, "reconnected")
                        // The listener removes itself after the first ack, so later acks do not
                        // try to close the old socket again.
                        setPluginListener("ack", null)
                    }
                })
            }
            connect(serverUrl)
        }
    }

    fun setPluginListener(name: String, eventListener: RtcDataChannelListener?) {
        if (eventListener != null) {
            pluginListeners[name] = eventListener
        } else {
            pluginListeners.remove(name)
        }
    }

    fun setHandleListener(handle: Long, eventListener: RtcDataChannelListener?) {
        if (eventListener != null) {
            handleListeners[handle] = eventListener
        } else {
            handleListeners.remove(handle)
        }
    }

    fun setStateListener(listener: ConnectionObserver?) {
        this.stateListener = listener
    }

    fun <T> sendEvent(event: JanusMessage, type: Class<T>?, callback: ((ResultData<T>?, T?, Exception?) -> Boolean)?) {
        if (state.isActive) {
            // A transaction already set on the event is kept, so a caller can resend under a known
            // id.
            val transaction = event.transaction ?: (uuid + transactionCounter.getAndIncrement())
            log.i("send: ${event::class.java.simpleName} $transaction", category = "Janus short")
            event.transaction = transaction
            val request = gson.toJson(event)
            log.debug("Sent - data: $request")

            belmeVanServerConnection.notifySendJanusEvent(event.event, transaction, request)

            if (callback != null) {
                // The handler is registered before the frame is sent, so a fast reply always finds
                // its handler.
                pendingResponses[transaction] = PendingResponseHandler(type, callback)
            }
            socket?.send(request)
        } else {
            log.warn("Failed to send: state = $state, event = $event")
            // When not connected, nothing is sent and the callback gets three nulls, which
            // sendMessageBlocking turns into a null result.
            callback?.invoke(null, null, null)
        }
    }

    suspend fun <T:Any> sendMessageBlocking(message: JanusMessage, responseType: Class<T>): T? {
        // If no final reply arrives within 10 seconds, withTimeout cancels the wait and throws
        // TimeoutCancellationException to the caller.
        return withTimeout(10000L) {
            suspendCancellableCoroutine {  cont ->
                val safeCont = OnceContinuation(cont)
                sendEvent(message, responseType, { response, data, ex ->
                    when {
                        ex != null -> {
                            safeCont.resumeWithException(ex)
                            true
                        }
                        // an "ack" only confirms receipt, keep waiting for the actual response;
                        // a keep-alive is answered by the ack alone
                        response?.result == "ack" && message.event != "keepalive" -> false
                        else -> {
                            safeCont.resume(data)
                            true
                        }
                    }
                })
            }
        }
    }

    suspend fun startJanusSession(): Long {
        val sessionResponse = sendMessageBlocking(CreateSessionEvent(), SessionResponse::class.java)
        // A null response or missing id becomes a VerificationException with code 0, so callers
        // either get a session id or an exception.
        return sessionResponse?.id?: throw VerificationException(0, "sessionId empty", null)
    }
}
