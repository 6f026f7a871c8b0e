package net.evvotec.anymeeting.data.datasource.calls

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import net.evvotec.anymeeting.MeetingApp
import telecom.TelecomManagerWrapper

/**
 * The self-managed ConnectionService of the app's PhoneAccount: when the meeting's call is placed,
 * the system asks it for the outgoing connection, which [telecomManagerWrapper] creates and hands
 * to the caller waiting for it.
 */
class CallConnectionService : ConnectionService() {

    lateinit var telecomManagerWrapper: TelecomManagerWrapper

    override fun onCreate() {
        super.onCreate()
        MeetingApp.appComponent().injectCallConnectionService(this)
    }

    override fun onCreateOutgoingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection = telecomManagerWrapper.createOutgoingConnection(request)
}
