/*
 * Places an outgoing SIP call and reports the resulting connection to one pending listener.
 * requestCallConnection stores the listener, video flag and address. It then builds a pre-Oreo
 * connection at once, or asks the system to place the call under a five-second fallback timer. The
 * system's createOutgoingConnection callback, the timer, a SecurityException and reset all end in
 * finishConnection. That method cancels the timer, passes the connection or null to the listener,
 * and clears the pending state.
 */
package telecom

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import app.coroutines.AppDispatchers
import app.coroutines.CoroutineScopes
import app.network2.AudioStreamManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.evvotec.anymeeting.AppBuildInfo
import net.evvotec.anymeeting.data.datasource.calls.BaseCallConnection
import net.evvotec.anymeeting.data.datasource.calls.CallConnectionOreo
import net.evvotec.anymeeting.data.datasource.calls.CallConnectionPreOreo
import net.evvotec.anymeeting.data.datasource.hardware.GsmCallsMonitor

class TelecomManagerWrapper(
    private val telecomManager: TelecomManager?,
    private val accountHandle: PhoneAccountHandle,
    private val audioStreamManager: AudioStreamManager,
    private val gsmCallsMonitor: GsmCallsMonitor
) {

    private var isVideoCall: Boolean = true

    private var callListener: ((BaseCallConnection?) -> Unit)? = null

    private var pendingAddress: Uri? = null

    private var connectionJob: Job? = null

    fun isAudioStreamActive(): Boolean {
        return audioStreamManager.isActive()
    }

    fun requestCallConnection(
        code: String,
        isVideo: Boolean,
        listener: (BaseCallConnection?) -> Unit
    ) {
        callListener = listener
        isVideoCall = isVideo
        // Dashes are stripped from the code, so "123-456" becomes "sip:123456@" followed by
        // AppBuildInfo.BASE_HOST.
        pendingAddress = Uri.fromParts(
            "sip",
            code.replace("-", "") + "@${AppBuildInfo.BASE_HOST}",
            null
        )
        try {
            // The system path is skipped when there is no telecom service, the device is below API
            // 26, or the account may not place a call now.
            if (telecomManager == null ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                !telecomManager.isOutgoingCallPermitted(accountHandle)
            ) {
                connectPreOreo()
                return
            }
            // The timer runs alongside placeCall; whichever side reaches finishConnection first is
            // the only one the listener sees.
            connectionJob = CoroutineScopes.scopeFor(AppDispatchers.default()).launch {
                // Fall back to a pre-Oreo connection if the system hasn't created one within 5 seconds
                delay(5000L)
                connectPreOreo()
            }
            val extras = Bundle()
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, accountHandle)
            extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, Bundle())

            telecomManager.placeCall(pendingAddress, extras)
        } catch (e: SecurityException) {
            e.printStackTrace()
            connectPreOreo()
        }
    }

    fun cancelTimeout() {
        connectionJob?.cancel()
    }

    fun reset() {
        finishConnection(null)
    }

    private fun connectPreOreo() {
        finishConnection(
            CallConnectionPreOreo(
                audioStreamManager, gsmCallsMonitor,
                isVideoCall,
            )
        )
    }

    /**
     * Uses the request's address when present, otherwise the address stored by
     * requestCallConnection.
     */
    fun createOutgoingConnection(request: ConnectionRequest?): Connection {
        return CallConnectionOreo(
            request?.address ?: pendingAddress,
            isVideoCall,
        ).apply {
            finishConnection(this)
        }
    }

    private fun finishConnection(connection: BaseCallConnection?) {
        connectionJob?.cancel()
        callListener?.invoke(connection)
        // Clearing after the invoke means a later finishConnection, for example from the timer,
        // reaches no listener.
        pendingAddress = null
        callListener = null
    }
}
