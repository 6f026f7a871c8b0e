/*
 * Supplies device and network helpers chosen by factoryId, reading one untyped provider and
 * casting its value per branch. That value must be a Context for ids 0 and 1, a
 * ConnectivityManager for ids 2 and 3, and a ResourcesProvider for any other id. Id 1 yields a
 * ConnectivityManager, which is the type that ids 2 and 3 read from their provider.
 */
package app.di.provider

import android.content.Context
import android.net.ConnectivityManager
import audio.ParticipantMapper
import app.di.core.AppModule
import app.network2.CameraDeviceList
import app.network2.NetworkBandwidthObserver
import app.network2.NetworkTypeObserver
import resources.ResourcesProvider
import javax.inject.Provider

class ConnectivityFactory<T>(
    private val module: AppModule,
    private val contextProvider: Provider<*>,
    val factoryId: Int
) : Provider<T> {
    @Suppress("UNCHECKED_CAST")
    override fun get(): T = build() as T

    private fun build(): Any {
        when (factoryId) {
            0 -> {
                val context = contextProvider.get() as Context
                return CameraDeviceList(context)
            }

            1 -> {
                val context = contextProvider.get() as Context
                // The string connectivity is the value of Context.CONNECTIVITY_SERVICE.
                // getSystemService returns an untyped object, hence the cast.
                return context.getSystemService("connectivity") as ConnectivityManager
            }

            2 -> {
                val connectivityManager = contextProvider.get() as ConnectivityManager
                return NetworkBandwidthObserver(connectivityManager)
            }

            3 -> {
                val connectivityManager = contextProvider.get() as ConnectivityManager
                return NetworkTypeObserver(connectivityManager)
            }

            else -> {
                val resources = contextProvider.get() as ResourcesProvider
                return ParticipantMapper(resources)
            }
        }
    }
}
