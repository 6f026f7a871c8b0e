/*
 * Builds the Janus signaling objects chosen by factoryId: a JanusServerConnection (0), the
 * JanusWebSocket it depends on (1), or a NodeServerConnection over SocketIo (any other id). The
 * three provider fields are untyped, and their meaning changes with the id. Their names fit id 0
 * only: id 1 reads Gson and OkHttpClient from the first two, and the other ids read SocketIo and
 * MeetingModelMapper. Every branch takes a BelmeVanServerConnection from the third provider.
 */
package app.di.provider

import app.di.core.AppModule
import app.belmevan.BelmeVanServerConnection
import janus.node.NodeServerConnection
import janus.node.SocketIo
import janus.server.JanusServerConnection
import janus.server.JanusWebSocket
import app.janus.MeetingModelMapper
import com.google.gson.Gson
import javax.inject.Provider
import net.evvotec.anymeeting.janus.janus.rtc.RtcConnectionFactory as JanusRtcConnectionFactory
import okhttp3.OkHttpClient

class JanusSocketFactory<T> : Provider<T> {
    val factoryId: Int
    private val module: Any
    private val janusWebSocketProvider: Provider<*>
    private val rtcConnectionFactoryProvider: Provider<*>
    private val belmeVanServerConnectionProvider: Provider<*>

    /**
     * This constructor fixes factoryId to 2, so instances made with a MeetingSocketModule build a
     * NodeServerConnection. The AppModule constructor takes the id from its caller instead.
     */
    constructor(
        module: MeetingSocketModule,
        janusWebSocketProvider: Provider<*>,
        rtcConnectionFactoryProvider: Provider<*>,
        belmeVanServerConnectionProvider: Provider<*>
    ) {
        factoryId = 2
        this.module = module
        this.janusWebSocketProvider = janusWebSocketProvider
        this.rtcConnectionFactoryProvider = rtcConnectionFactoryProvider
        this.belmeVanServerConnectionProvider = belmeVanServerConnectionProvider
    }

    constructor(
        module: AppModule,
        janusWebSocketProvider: Provider<*>,
        rtcConnectionFactoryProvider: Provider<*>,
        belmeVanServerConnectionProvider: Provider<*>,
        factoryId: Int
    ) {
        this.factoryId = factoryId
        this.module = module
        this.janusWebSocketProvider = janusWebSocketProvider
        this.rtcConnectionFactoryProvider = rtcConnectionFactoryProvider
        this.belmeVanServerConnectionProvider = belmeVanServerConnectionProvider
    }

    @Suppress("UNCHECKED_CAST")
    override fun get(): T = build() as T

    private fun build(): Any {
        when (factoryId) {
            0 -> {
                val janusWebSocket = janusWebSocketProvider.get() as JanusWebSocket
                // The alias refers to the Janus rtc RtcConnectionFactory class, not to the
                // provider of the same name in this package. That provider builds an instance of
                // the class for any non-zero id.
                val rtcConnectionFactory = rtcConnectionFactoryProvider.get() as JanusRtcConnectionFactory
                val belmeVanServerConnection = belmeVanServerConnectionProvider.get() as BelmeVanServerConnection
                return JanusServerConnection(janusWebSocket, rtcConnectionFactory, belmeVanServerConnection)
            }

            1 -> {
                // Here the field named for the web socket provider must supply Gson, and the next
                // field must supply an OkHttpClient. Any other wiring fails with a
                // ClassCastException on get().
                val gson = janusWebSocketProvider.get() as Gson
                val okHttpClient = rtcConnectionFactoryProvider.get() as OkHttpClient
                val belmeVanServerConnection = belmeVanServerConnectionProvider.get() as BelmeVanServerConnection
                return JanusWebSocket(gson, okHttpClient, belmeVanServerConnection)
            }

            else -> {
                // Ids other than 0 and 1, including the fixed 2 from the MeetingSocketModule
                // constructor, land here.
                val socketIo = janusWebSocketProvider.get() as SocketIo
                val mapper = rtcConnectionFactoryProvider.get() as MeetingModelMapper
                val belmeVanServerConnection = belmeVanServerConnectionProvider.get() as BelmeVanServerConnection
                return NodeServerConnection(socketIo, mapper, belmeVanServerConnection)
            }
        }
    }
}
