/*
 * Wraps a Socket.IO client for the node server. connect() builds the socket on the shared OkHttp
 * client and wires its connect, disconnect, error and client-event listeners, and these drive the
 * CallState reported to the state observer. Outgoing traffic goes through emit, emitMessage and
 * emitWithAck, which send only while the state counts as connecting and a socket exists,
 * converting data to JSON first. Incoming client-event messages are routed by message name to
 * callbacks registered with on(), which parse the data string with Gson, while acks are converted
 * by convertArgs into the type the caller asks for.
 */
package janus.node

import app.logging.LogManager
import app.meeting.rtc.ConnectionObserver
import app.meeting.rtc.MeetingAnalytics
import app.meeting.rtc.suspendCoroutineWithSocketTimeout
import app.meeting2.CallState
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import meeting.error2.MessageException
import com.google.gson.Gson
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

class SocketIo(
    private val gson: Gson,
    private val okHttpClient: OkHttpClient,
) {
    /**
     * Kept across connect calls; disconnect and reconnect set it to null so the next connect
     * builds a new socket.
     */
    private var socket: Socket? = null
    private var listener: ConnectionObserver? = null
    /**
     * Keyed by client-event message name; a second on() for the same name replaces the first.
     */
    private val eventHandlers: MutableMap<String, (String?) -> Unit> = mutableMapOf()
    private var state = CallState.DISCONNECTED
    /**
     * Remembered by connect so reconnect can reuse it.
     */
    private var lastUrl: String? = null
    private val logger = LogManager.get("SocketIo", "Node socket")

    fun connect(url: String) {
        logger.debug("connect $url")
        // A second call while the state counts as connecting is ignored, so the url is not
        // changed.
        if (state.isConnecting()) return

        lastUrl = url
        MeetingAnalytics.apply {
            setServerUrl(url)
            listener?.nodeServer = url
        }
        // Reuses a leftover socket if present; otherwise both HTTP polling and the websocket go
        // through the shared OkHttp client.
        val socket = this.socket ?: IO.socket(url, IO.Options().apply {
            callFactory = okHttpClient
            webSocketFactory = okHttpClient
        })

        logger.debug(
            "Trying to connect from ${socket.id()}, url = $url",
        )
        socket.on("connect") { onConnect(this, url, it) }
        socket.on("error") { onError(this, it) }
        socket.on("disconnect") { onDisconnect(this, url, it) }
        socket.on("client-event") { onClientEvent(this, it) }
        // STARTING is reported before connect() so the observer sees it ahead of the STARTED set
        // by onConnect.
        setState(CallState.STARTING)
        socket.connect()
        this.socket = socket
    }

    fun disconnect() {
        logger.debug("Trying to disconnect from ${socket?.id()} with state = $state")
        // Acts only while connecting or after an error; in other states it does nothing.
        if (state.isConnecting() || state == CallState.ERROR) {
            socket?.disconnect()
            // With a socket, the state is left to the disconnect event handled by onDisconnect;
            // with none, DISCONNECTED is set here.
            if (socket == null) setState(CallState.DISCONNECTED)
            socket = null
            listener = null
            // Handlers registered with on() are dropped, so they must be registered again after
            // the next connect.
            eventHandlers.clear()
        }
    }

    fun <T> on(event: String, returnType: Class<T>, callback: (T) -> Unit) {
        eventHandlers[event] = EventCallback(returnType, callback, this, event)
    }

    fun emitClientEvent(message: String, data: Any? = null) {
        emitMessage("client-event", message, data)
    }

    fun emit(event: String, data: Any? = null) {
        val payload = toJsonPayload(data)
        // Outside a connecting state the event is dropped without a log or error.
        if (state.isConnecting() && socket != null) {
            logger.debug("Sent - event: $event - data: $payload")
            socket?.emit(event, payload)
        }
    }

    fun emitMessage(event: String, message: String, data: Any?) {
        // An empty message is only logged; a non-empty one is sent without waiting for an ack.
        if (message.isEmpty()) {
            logger.warn("Tried to send empty socket message: $event $message $data")
        } else {
            emitWithAck<Any>(event, message, data, null, null)
        }
    }

    fun <T> emitWithAck(event: String, message: String, data: Any?, returnType: Class<T>?, callback: ((T?, Throwable?) -> Unit)?) {
        val payload = toJsonPayload(data)
        val socket = this.socket
        // The metric is stopped with false when not connected, on ack arrival in the ack branch,
        // or right after sending when there is no callback.
        MeetingAnalytics.startHttpMetric(event, message, payload)
        when {
            // When not connected, the callback, if any, gets a MessageException at once instead of
            // a result.
            !state.isConnecting() || socket == null -> {
                logger.warn("Wrong state $state, of socket ${socket?.id()} for sending message: $event $message $payload")
                MeetingAnalytics.stopHttpMetric(event, message, false)
                if (callback != null) {
                    callback(
                        null,
                        MessageException("Not connected"),
                    )
                }
            }
            callback != null -> {
                logger.debug("Sent - event: $event - data: $message $payload")
                socket.emit(
                    event,
                    message,
                    payload,
                    object : Ack {
                        // Every ack is passed on with a null Throwable, so only the not-connected
                        // path reports an error.
                        override fun call(vararg args: Any?) {
                            logger.debug("Received - event: $message data: ${args.joinToString()}")
                            MeetingAnalytics.stopHttpMetric(event, message, true)
                            // A single (or missing) ack argument is passed on unwrapped
                            val result = if (args.size <= 1) args.firstOrNull() else args
                            @Suppress("UNCHECKED_CAST")
                            callback(convertArgs(this@SocketIo, returnType, result) as T?, null)
                        }

                    },
                )
            }
            else -> {
                // Payloads of media stats messages are kept out of the log.
                if (message == "attendee-mediastats") {
                    logger.debug("sending socket message: $event $message")
                } else {
                    logger.debug("sending socket message: $event $message $payload")
                }
                socket.emit(event, message, payload)
                MeetingAnalytics.stopHttpMetric(event, message, true)
            }
        }
    }

    /**
     * Resolves true when the server acks, whatever the ack holds, and false when the message is
     * null or the socket is not connected. Example: an ack with one JSONObject argument is
     * unwrapped, returned as is for Any, and AckResultHandler sees a null error, so true.
     */
    suspend fun sendClientEventWithAck(message: String?, data: Any?): Boolean =
        suspendCoroutineWithSocketTimeout<Boolean> { continuation ->
            val callback = AckResultHandler(continuation)
            if (message == null) {
                callback(null, MessageException("Empty message"))
            } else {
                emitWithAck("client-event", message, data, Any::class.java, callback)
            }
        }

    fun reconnect() {
        if (state.isConnecting() || state == CallState.ERROR) {
            // off() removes the listeners first, so the old socket's disconnect event does not
            // reach onDisconnect and overwrite RECONNECTING.
            socket?.run {
                off()
                setState(CallState.RECONNECTING)
                disconnect()
            }
            // Unlike disconnect(), the state observer and on() handlers are kept for the new
            // socket; without an earlier connect there is no url and nothing reconnects.
            socket = null
            lastUrl?.let { url -> connect(url) }
        }
    }

    fun setStateListener(listener: ConnectionObserver?) {
        this.listener = listener
    }

    /**
     * Every state change, including those from socket events, is reported to the current observer,
     * if one is set.
     */
    private fun setState(state: CallState) {
        this.state = state
        listener?.onSocketStateChanged(state)
    }

    // Missing data is sent as an empty JSON object
    private fun toJsonPayload(data: Any?) = when {
        // Booleans and JSONObjects are sent unchanged and Arrays become a JSONArray through Gson;
        // any other object must serialize to JSON object text, since JSONObject parses it.
        data is Boolean -> data
        data is JSONObject -> data
        data is Array<*> -> JSONArray(gson.toJson(data))
        else -> data?.let { JSONObject(gson.toJson(it)) } ?: JSONObject()
    }

    /**
     * Parses the data string of a client-event into the type given to on() and passes the result
     * to the callback.
     */
    private class EventCallback<T>(
        private val returnType: Class<T>,
        private val callback: (T) -> Unit,
        private val socketIo: SocketIo,
        private val event: String,
    ) : (String?) -> Unit {
        @Suppress("UNCHECKED_CAST")
        override fun invoke(data: String?) {
            // For String or a supertype such as Any, the raw string is passed on and a null string
            // is skipped.
            if (returnType.isAssignableFrom(String::class.java)) {
                if (data != null) {
                    callback(data as T)
                }
            } else {
                // Any other type is parsed with Gson; a parse failure is logged and the callback
                // is not called.
                try {
                    callback(socketIo.gson.fromJson(data, returnType))
                } catch (e: Exception) {
                    socketIo.logger.warn(
                        "incorrect response for $event - was waiting for $returnType object, but received $data",
                        e
                    )
                }
            }
        }
    }

    companion object {
        private fun onConnect(socketIo: SocketIo, url: String, args: Array<Any?>) {
            socketIo.logger.i("Node socket connected", category = "Meeting connection")
            socketIo.logger.debug("connected to $url, args = ${args.joinToString()}")
            socketIo.setState(CallState.STARTED)
        }

        private fun onDisconnect(socketIo: SocketIo, url: String, args: Array<Any?>) {
            socketIo.logger.i("Node socket disconnected", category = "Meeting connection")
            socketIo.logger.debug("disconnected from $url, args = ${args.joinToString()}")
            // The reason comes as the first argument; only a client-side disconnect counts as a
            // normal end, and any other or missing reason sets ERROR.
            val reason = args.getOrNull(0) as? String
            when (reason) {
                "io client disconnect" -> socketIo.setState(CallState.DISCONNECTED)
                else -> socketIo.setState(CallState.ERROR)
            }
            // The reason is reported to analytics for every disconnect, normal ones included.
            MeetingAnalytics.listener?.onNodeError(reason)
        }

        private fun onError(socketIo: SocketIo, args: Array<Any?>?) {
            socketIo.logger.error("Error: $args")
            // Only the first argument is reported, a Throwable by its message and anything else by
            // toString(); empty or null arguments report nothing.
            args?.firstOrNull()?.let {
                when (it) {
                    is Throwable -> MeetingAnalytics.listener?.onNodeError(it.message)
                    else -> MeetingAnalytics.listener?.onNodeError(it.toString())
                }
            }
        }

        private fun onClientEvent(socketIo: SocketIo, args: Array<Any?>) {
            // The payload is a JSONObject with message and data fields; optString gives an empty
            // string for a missing field and the JSON text for a nested object, which
            // EventCallback then parses. A first argument that is not a JSONObject leaves event
            // null, so no handler matches.
            val json = (args.getOrNull(0)) as? JSONObject
            val event = json?.optString("message")
            val data = json?.optString("data")
            val handler = socketIo.eventHandlers[event]
            if (handler != null) {
                socketIo.logger.debug("Received - event: $event - data: $data")
                handler(data)
            } else {
                socketIo.logger.debug("Not handled event: $event - data: $data")
            }
        }

        /**
         * Example: an ack of two values becomes a JSONArray, returned as is when returnType is
         * Any, since Object is assignable from JSONArray; a single JSONObject is likewise returned
         * as is for Any, or parsed with Gson for another class. A value matching none of the cases
         * yields null.
         */
        private fun convertArgs(socketIo: SocketIo, returnType: Class<*>?, data: Any?): Any? {
            return when {
                // emitWithAck unwraps single arguments, so an array here holds two or more values.
                data is Array<*> && data.size > 1 -> {
                    val jsonArray = JSONArray(data)
                    if (returnType?.isAssignableFrom(JSONArray::class.java) == true) {
                        jsonArray
                    } else {
                        socketIo.gson.fromJson(jsonArray.toString(), returnType)
                    }
                }
                data is JSONObject -> {
                    if (returnType?.isAssignableFrom(JSONObject::class.java) == true) {
                        data
                    } else {
                        socketIo.gson.fromJson(data.toString(), returnType)
                    }
                }
                data is JSONArray -> {
                    if (returnType?.isAssignableFrom(JSONArray::class.java) == true) {
                        data
                    } else {
                        socketIo.gson.fromJson(data.toString(), returnType)
                    }
                }
                // A bare value of the asked type (send-chat's Boolean) is passed on as it is.
                data != null && returnType?.kotlin?.javaObjectType?.isInstance(data) == true -> data
                else -> null
            }
        }
    }
}
