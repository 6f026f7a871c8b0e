/*
 * Returns a notification manager for the injected Context: providerId 0 yields the AndroidX
 * NotificationManagerCompat, and any other id yields the platform NotificationManager system
 * service. CallSessionFactory's notification branch takes both, in its third and fourth slots.
 */
package app.di3

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationManagerCompat

class NotificationServicesFactory<T>(
    private val module: NotificationModule,
    private val contextProvider: javax.inject.Provider<Context>,
    val providerId: Int
) : javax.inject.Provider<T> {
    @Suppress("UNCHECKED_CAST")
    override fun get(): T = build() as T

    private fun build(): Any? {
        return when (val providerId = providerId) {
            0 -> {
                val context = contextProvider.get()
                NotificationManagerCompat.from(context)
            }

            else -> {
                val context = contextProvider.get()
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            }
        }
    }
}
