/*
 * Assembles the real-time meeting layer chosen by factoryId. Id 0 combines the Janus and Node
 * server connections, their mappers, a background dispatcher and the BelmeVan connection into a
 * MeetingServerConnection. Any other id builds the Janus rtc RtcConnectionFactory, the type that
 * JanusSocketFactory id 0 reads to create its JanusServerConnection. The five untyped providers
 * are reinterpreted per id, so their names describe id 0 only.
 */
package app.di.provider

import android.content.Context
import app.coroutines.AppDispatchers
import app.di.core.AppModule
import app.belmevan.BelmeVanServerConnection
import janus.node.NodeServerConnection
import janus.server.JanusServerConnection
import janus.server.JanusWebSocket
import app.janus.events.MeetingServerConnection
import app.janus.MeetingModelMapper
import app.janus.RtcStatsMapper
import javax.inject.Provider
import net.evvotec.anymeeting.AppBuildInfo
import net.evvotec.anymeeting.janus.janus.rtc.RtcConnectionFactory as JanusRtcConnectionFactory
import org.webrtc.EglBase

class RtcConnectionFactory<T>(
    private val module: AppModule,
    private val janusServerConnectionProvider: Provider<*>,
    private val nodeServerConnectionProvider: Provider<*>,
    private val nodeSocketMapperProvider: Provider<*>,
    private val callStatsMapperProvider: Provider<*>,
    private val belmeVanServerConnectionProvider: Provider<*>,
    val factoryId: Int
) : Provider<T> {
    @Suppress("UNCHECKED_CAST")
    override fun get(): T = build() as T

    private fun build(): Any {
        when (factoryId) {
            0 -> {
                val janusServerConnection = janusServerConnectionProvider.get() as JanusServerConnection
                val nodeServerConnection = nodeServerConnectionProvider.get() as NodeServerConnection
                val nodeSocketMapper = nodeSocketMapperProvider.get() as MeetingModelMapper
                val callStatsMapper = callStatsMapperProvider.get() as RtcStatsMapper
                val belmeVanServerConnection = belmeVanServerConnectionProvider.get() as BelmeVanServerConnection
                // The dispatcher comes from AppDispatchers directly rather than from one of the
                // providers, so it cannot be swapped through this factory's wiring.
                val dispatcher = AppDispatchers.background()
                return MeetingServerConnection(
                    janusServerConnection,
                    nodeServerConnection,
                    nodeSocketMapper,
                    callStatsMapper,
                    dispatcher,
                    belmeVanServerConnection
                )
            }

            else -> {
                // In this branch the order shifts: web socket, BelmeVan connection, Context,
                // EglBase, then the stats mapper, unlike id 0.
                val janusWebSocket = janusServerConnectionProvider.get() as JanusWebSocket
                val belmeVanServerConnection = nodeServerConnectionProvider.get() as BelmeVanServerConnection
                val appContext = nodeSocketMapperProvider.get() as Context
                val eglBase = callStatsMapperProvider.get() as EglBase
                val callStatsMapper = belmeVanServerConnectionProvider.get() as RtcStatsMapper
                // Only the EGL context taken from the EglBase is passed on; this factory does not
                // keep the EglBase itself.
                val eglBaseContext = eglBase.eglBaseContext
                // The app id from AppBuildInfo is the last constructor argument; ConfigGsonFactory
                // passes the same value into JanusMessageBuilder.
                val appId = AppBuildInfo.appId()
                return JanusRtcConnectionFactory(
                    janusWebSocket,
                    belmeVanServerConnection,
                    appContext,
                    eglBaseContext,
                    callStatsMapper,
                    appId
                )
            }
        }
    }
}
