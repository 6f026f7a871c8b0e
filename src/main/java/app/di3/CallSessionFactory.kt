/*
 * Builds either a TelecomManagerWrapper (providerId 0, set by the CallModule constructor) or a
 * NotificationMapper2 (providerId 1, set by the NotificationModule constructor) from four untyped
 * providers. What each slot must supply depends on the id. For the wrapper the slots give
 * TelecomManager, PhoneAccountHandle, AudioStreamManager and GsmCallsMonitor. For the mapper they
 * give Context, AuthRepository, NotificationManagerCompat and NotificationManager. The
 * notification branch also creates the app's notification channels before it returns the mapper.
 */
package app.di3

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import androidx.core.app.NotificationManagerCompat
import app.network2.AudioStreamManager
import app.notification.NotificationMapper2
import auth.AuthRepository
import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.data.datasource.hardware.GsmCallsMonitor
import telecom.TelecomManagerWrapper

/**
 * Private, so that providerId is set only through the two public constructors, which tie the id to
 * the module type that build() casts to.
 */
class CallSessionFactory<T> private constructor(
    private val module: Any,
    private val telecomManagerProvider: javax.inject.Provider<*>,
    private val phoneAccountHandleProvider: javax.inject.Provider<*>,
    private val audioStreamManagerProvider: javax.inject.Provider<*>,
    private val gsmCallsMonitorProvider: javax.inject.Provider<*>,
    val providerId: Int
) : javax.inject.Provider<T> {
    constructor(
        module: NotificationModule,
        telecomManagerProvider: javax.inject.Provider<*>,
        phoneAccountHandleProvider: javax.inject.Provider<*>,
        audioStreamManagerProvider: javax.inject.Provider<*>,
        gsmCallsMonitorProvider: javax.inject.Provider<*>
    ) : this(
        module,
        telecomManagerProvider,
        phoneAccountHandleProvider,
        audioStreamManagerProvider,
        gsmCallsMonitorProvider,
        1
    )

    constructor(
        module: CallModule,
        telecomManagerProvider: javax.inject.Provider<*>,
        phoneAccountHandleProvider: javax.inject.Provider<*>,
        audioStreamManagerProvider: javax.inject.Provider<*>,
        gsmCallsMonitorProvider: javax.inject.Provider<*>
    ) : this(
        module,
        telecomManagerProvider,
        phoneAccountHandleProvider,
        audioStreamManagerProvider,
        gsmCallsMonitorProvider,
        0
    )

    @Suppress("UNCHECKED_CAST")
    override fun get(): T = build() as T

    private fun build(): Any? {
        return when (providerId) {
            0 -> {
                val callModule = module as CallModule
                // Nullable because the TelecomManager provider can return null (TelecomFactory id
                // 1 does before API 26 or without telephony), so the wrapper's first parameter
                // must accept null.
                val telecomManager = telecomManagerProvider.get() as TelecomManager?
                val phoneAccountHandle = phoneAccountHandleProvider.get() as PhoneAccountHandle
                val audioStreamManager = audioStreamManagerProvider.get() as AudioStreamManager
                val gsmCallsMonitor = gsmCallsMonitorProvider.get() as GsmCallsMonitor
                TelecomManagerWrapper(
                    telecomManager,
                    phoneAccountHandle,
                    audioStreamManager,
                    gsmCallsMonitor
                )
            }

            else -> {
                val notificationModule = module as NotificationModule
                // A provider wired into the wrong slot fails at these casts with a
                // ClassCastException when get() runs, not at construction.
                val context = telecomManagerProvider.get() as Context
                val authRepository = phoneAccountHandleProvider.get() as AuthRepository
                val notificationManager =
                    audioStreamManagerProvider.get() as NotificationManagerCompat
                val oldNotificationManager =
                    gsmCallsMonitorProvider.get() as NotificationManager
                val notificationFactory2 = NotificationMapper2(
                    context = context,
                    authRepository = authRepository,
                    notificationManagerCompat = notificationManager,
                    notificationManager = oldNotificationManager
                )
                // Channels exist only from API 26, so on older devices the mapper is returned
                // without any being created.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The channel names come from string resources and follow the device locale.
                    val channelList = listOf(
                        NotificationChannel(
                            "primary",
                            context.getString(R.string.notification_channel_primary),
                            NotificationManager.IMPORTANCE_MIN
                        ).apply {
                            // The primary channel has minimum importance and stays quiet: no
                            // vibration, no badge, and a null sound removes the default tone.
                            enableVibration(false)
                            setShowBadge(false)
                            setSound( /* sound= */null, /* audioAttributes= */null)
                        },
                        NotificationChannel(
                            "meeting_messages",
                            context.getString(R.string.notification_channel_meeting_messages),
                            NotificationManager.IMPORTANCE_HIGH
                        ).apply {
                            // Meeting messages get high importance and keep the default
                            // notification sound, but they do not vibrate.
                            enableVibration(false)
                            setShowBadge(false)
                        },
                        NotificationChannel(
                            "important",
                            context.getString(R.string.notification_channel_meeting_info),
                            NotificationManager.IMPORTANCE_HIGH
                        ).apply {
                            enableVibration(true)
                            setShowBadge(false)
                            // Important notices ring with the system default ringtone and vibrate,
                            // unlike the other two channels.
                            setSound( /* sound= */Settings.System.DEFAULT_RINGTONE_URI,  /* audioAttributes= */
                                null
                            )
                        }
                    )
                    // Android keeps one channel per id, so later get() calls update the existing
                    // channels rather than adding new ones, and they leave an existing channel's
                    // importance, sound and vibration unchanged.
                    channelList.forEach {
                        notificationManager.createNotificationChannel(it)
                    }
                }
                notificationFactory2
            }
        }
    }
}
