/*
 * Builds the BelmeVan and network-watching objects chosen by factoryId: a BelmeVanServerConnection
 * (0), the BelmeVanWebSocket it uses (1), a SocketIo client (2), or a NetworkObserver joining type
 * and bandwidth observers (3 and above). Ids 1 and 2 read the same Gson and OkHttpClient inputs
 * and differ only in the class they build. The two untyped providers change meaning with the id.
 */
package app.di.provider

import app.coroutines.AppDispatchers
import app.di.core.AppModule
import app.belmevan.BelmeVanServerConnection
import app.belmevan.BelmeVanWebSocket
import janus.node.SocketIo
import app.janus.JanusMessageBuilder
import app.network2.NetworkBandwidthObserver
import app.network2.NetworkObserver
import app.network2.NetworkTypeObserver
import com.google.gson.Gson
import javax.inject.Provider
import okhttp3.OkHttpClient

class SocketServiceFactory<T> : Provider<T> {
    val factoryId: Int
    private val module: Any
    private val socketProvider: Provider<*>
    private val mapperProvider: Provider<*>

    constructor(
        module: MeetingSocketModule,
        socketProvider: Provider<*>,
        mapperProvider: Provider<*>,
        factoryId: Int
    ) {
        this.factoryId = factoryId
        this.module = module
        this.socketProvider = socketProvider
        this.mapperProvider = mapperProvider
    }

    constructor(
        module: AppModule,
        socketProvider: Provider<*>,
        mapperProvider: Provider<*>
    ) {
        // The AppModule constructor fixes factoryId to 3, so it only builds a NetworkObserver; the
        // MeetingSocketModule constructor lets the caller pick any id.
        factoryId = 3
        this.module = module
        this.socketProvider = socketProvider
        this.mapperProvider = mapperProvider
    }

    @Suppress("UNCHECKED_CAST")
    override fun get(): T = build() as T

    private fun build(): Any {
        when (factoryId) {
            0 -> {
                val socket = socketProvider.get() as BelmeVanWebSocket
                val mapper = mapperProvider.get() as JanusMessageBuilder
                // The background dispatcher is taken from AppDispatchers rather than a provider.
                // The mapper comes before the socket in the constructor, although it is read
                // second.
                return BelmeVanServerConnection(AppDispatchers.background(), mapper, socket)
            }

            1 -> {
                val gson = socketProvider.get() as Gson
                val okHttpClient = mapperProvider.get() as OkHttpClient
                return BelmeVanWebSocket(gson, okHttpClient)
            }

            2 -> {
                val gson = socketProvider.get() as Gson
                val okHttpClient = mapperProvider.get() as OkHttpClient
                return SocketIo(gson, okHttpClient)
            }

            else -> {
                val bandwidthObserver = socketProvider.get() as NetworkBandwidthObserver
                val typeObserver = mapperProvider.get() as NetworkTypeObserver
                // NetworkObserver takes the type observer first, the reverse of the order the
                // providers are read. The matching classes are built by ConnectivityFactory ids 3
                // and 2.
                return NetworkObserver(typeObserver, bandwidthObserver)
            }
        }
    }
}
