/*
 * Builds call-related objects from one Context provider, chosen by providerId: 0 gives an
 * AudioStreamManager, 1 a GsmCallsMonitor, and any other id a PhoneAccountHandle. Each get() asks
 * the provider for a Context and returns a new instance.
 */
package app.di3

import android.content.ComponentName
import android.content.Context
import android.telecom.PhoneAccountHandle
import app.network2.AudioStreamManager
import net.evvotec.anymeeting.data.datasource.calls.CallConnectionService
import net.evvotec.anymeeting.data.datasource.hardware.GsmCallsMonitor

class CallServicesFactory<T>(
    private val module: CallModule,
    private val contextProvider: javax.inject.Provider<Context>,
    val providerId: Int
) : javax.inject.Provider<T> {
    @Suppress("UNCHECKED_CAST")
    override fun get(): T = build() as T

    private fun build(): Any? {
        return when (val providerId = providerId) {
            0 -> {
                val context = contextProvider.get()
                AudioStreamManager(context)
            }

            1 -> {
                val context = contextProvider.get()
                GsmCallsMonitor(context)
            }

            else -> {
                val context = contextProvider.get()
                // The handle ties the app's CallConnectionService component to a fixed account id,
                // so every get() yields an equal handle that TelecomFactory can register.
                PhoneAccountHandle(
                    ComponentName(
                        context,
                        CallConnectionService::class.java
                    ),
                    "com.necam.mobilemeetings.calls"
                )
            }
        }
    }
}
