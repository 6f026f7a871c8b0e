package app.di3

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationManagerCompat

class NotificationServicesFactory(
    private val module: NotificationModule,
    private val contextProvider: p4.a_2<Context>,
    val providerId: Int
) : p4.a_2<Any?> {
    /**
     * Id 0 gives the androidx compat wrapper; any other id gives the framework
     * NotificationManager, and both come from the same context.
     */
    override fun get(): Any? {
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
