/*
 * Builds call-audio and telecom objects from two untyped providers, selected by providerId. Id 0
 * gives a CallAudioRouter from a TelecomManagerWrapper and an AudioRouteResolver. Id 1 gives the
 * TelecomManager after registering the app's self-managed phone account. Any other id gives a
 * VolumeChangeObserver from a Context and a MeetingInteractor. The TelecomManager result feeds
 * CallSessionFactory's wrapper, which is why it may be null.
 */
package app.di3

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import app.domain.meeting.MeetingInteractor
import app.logging.LogManager
import app.service.notifications.VolumeChangeObserver
import audio.AudioRouteResolver
import call.audio.CallAudioRouter
import com.necam.mobilemeetings.R
import telecom.TelecomManagerWrapper

class TelecomFactory<T>(
    private val module: CallModule,
    private val contextProvider: javax.inject.Provider<*>,
    private val mapperProvider: javax.inject.Provider<*>,
    val providerId: Int
) : javax.inject.Provider<T> {
    @Suppress("UNCHECKED_CAST")
    override fun get(): T = build() as T

    private fun build(): Any? {
        return when (val providerId = providerId) {
            0 -> {
                val telecomManagerWrapper = contextProvider.get() as TelecomManagerWrapper
                val mapper = mapperProvider.get() as AudioRouteResolver
                CallAudioRouter(
                    telecomManagerWrapper = telecomManagerWrapper,
                    audioRouteResolver = mapper
                )
            }

            1 -> {
                val context = contextProvider.get() as Context
                val handle = mapperProvider.get() as PhoneAccountHandle
                // The as? cast yields null if the service is absent, and the elvis below then
                // treats the device as having no telephony (PHONE_TYPE_NONE).
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE)
                        as? TelephonyManager
                val mIsDeviceTelephonyAvailable =
                    (telephonyManager?.phoneType ?: TelephonyManager.PHONE_TYPE_NONE) != TelephonyManager.PHONE_TYPE_NONE
                LogManager.getLogger("ConnectionServiceModule", "Service call connection").log(
                    "Check can use connection service: " +
                            "SDK=${Build.VERSION.SDK_INT} && mIsDeviceTelephonyAvailable=$mIsDeviceTelephonyAvailable"
                )
                // Self-managed accounts need API 26, so on older devices or on phones without a
                // radio this branch returns null instead of a TelecomManager.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && mIsDeviceTelephonyAvailable) {
                    val telecomManager =
                        context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager

                    val extra = Bundle().apply {
                        // EXTRA_LOG_SELF_MANAGED_CALLS exists from API 28, and setting it to false
                        // keeps these calls out of the system call log.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            putBoolean(
                                PhoneAccount.EXTRA_LOG_SELF_MANAGED_CALLS,
                                false
                            )
                        }
                    }
                    // Registration runs on every get(). Registering the same handle again updates
                    // the existing account rather than adding a second one. The label shown to the
                    // user is the app_name string.
                    telecomManager.registerPhoneAccount(
                        PhoneAccount.Builder(
                            handle,
                            context.getString(R.string.app_name)
                        )
                            .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                            .setExtras(extra)
                            .build()
                    )
                    telecomManager
                } else {
                    null
                }
            }

            else -> {
                val context = contextProvider.get() as Context
                val meetingInteractor = mapperProvider.get() as MeetingInteractor
                VolumeChangeObserver(context = context, meetingInteractor)
            }
        }
    }
}
