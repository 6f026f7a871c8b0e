/*
 * Construction marks the connection self-managed (API 26+), VoIP and active at once. The system
 * then reports routes through onCallAudioStateChanged. The first report tells the listener the
 * call started and launches chooseDefaultActiveAudioDevice on the main thread, and every report is
 * turned into an AudioDevice for observers. setAudioDevice asks for a specific Bluetooth device
 * when it can and otherwise a route constant. Every end goes through end, which cancels the scope
 * before disconnecting and destroying.
 */
package net.evvotec.anymeeting.data.datasource.calls

import android.bluetooth.BluetoothDevice
import android.net.Uri
import android.os.Build
import android.telecom.CallAudioState
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import audio.AudioDevice
import audio.AudioDeviceType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * A self-managed Telecom call (API 26+): the system routes its audio and tells it of other calls.
 */
class CallConnectionOreo(
    address: Uri?,
    isVideoCall: Boolean,
) : BaseCallConnection(isVideoCall) {

    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Null until the first audio state arrives; once set, it marks the start as already reported.
     */
    private var defaultDeviceJob: Job? = null

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            connectionProperties = PROPERTY_SELF_MANAGED
        }
        audioModeIsVoip = true
        setAddress(address, TelecomManager.PRESENTATION_ALLOWED)
        videoState = if (isVideoCall) VideoProfile.STATE_BIDIRECTIONAL else VideoProfile.STATE_AUDIO_ONLY
        setActive()
    }

    override val supportedAudioDeviceRoutes: Int?
        get() = callAudioState?.supportedRouteMask

    /**
     * Only API 28 and up lists Bluetooth devices; below that the list is empty, so setAudioDevice
     * falls back to the generic Bluetooth route.
     */
    override val supportedBluetoothDevices: Collection<BluetoothDevice>
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            callAudioState?.supportedBluetoothDevices.orEmpty()
        } else {
            emptyList()
        }

    override fun setAudioDevice(type: AudioDeviceType, name: String?, address: String?) {
        logger.log("setAudioDevice $type $name")
        // A null or unknown address matches no device, which also sends the request down the route
        // path.
        val device = supportedBluetoothDevices.firstOrNull { it.address == address }
        when {
            // A single Bluetooth device can be asked for from API 28 on.
            type == AudioDeviceType.BLUETOOTH && device != null &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> requestBluetoothAudio(device)
            else -> setAudioRoute(
                when (type) {
                    // There is no else branch, so a new AudioDeviceType entry fails to compile
                    // here.
                    AudioDeviceType.HANDSET -> CallAudioState.ROUTE_EARPIECE
                    AudioDeviceType.HEADPHONES -> CallAudioState.ROUTE_WIRED_HEADSET
                    AudioDeviceType.SPEAKER -> CallAudioState.ROUTE_SPEAKER
                    AudioDeviceType.BLUETOOTH -> CallAudioState.ROUTE_BLUETOOTH
                }
            )
        }
    }

    override fun onCallAudioStateChanged(state: CallAudioState?) {
        super.onCallAudioStateChanged(state)
        // A null state is ignored, after super has already seen it.
        state ?: return
        // The first route the system gives the call is replaced by the preferred one.
        if (defaultDeviceJob == null) {
            // Fires once, before the first route is posted.
            callStateListener?.onCallStarted()
            defaultDeviceJob = scope.launch { chooseDefaultActiveAudioDevice() }
        }
        // Below API 28 the Bluetooth route is posted without a name or address.
        val bluetooth = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) state.activeBluetoothDevice else null
        postAudioDevice(
            when (state.route) {
                CallAudioState.ROUTE_BLUETOOTH -> AudioDevice(AudioDeviceType.BLUETOOTH, bluetooth?.name, bluetooth?.address)
                CallAudioState.ROUTE_WIRED_HEADSET -> AudioDevice(AudioDeviceType.HEADPHONES)
                CallAudioState.ROUTE_SPEAKER -> AudioDevice(AudioDeviceType.SPEAKER)
                else -> AudioDevice(AudioDeviceType.HANDSET)
            }
        )
    }

    /** The system ends the call, e.g. for an incoming phone call it was told to answer. */
    override fun onDisconnect() {
        end(DisconnectCause(DisconnectCause.REMOTE))
        // Called after end has already destroyed the connection.
        callStateListener?.onCallEnded()
    }

    override fun onAbort() {
        // An aborted call therefore also reports onCallEnded to the listener.
        onDisconnect()
    }

    override fun release() {
        // Unlike onDisconnect, this does not call onCallEnded.
        end(DisconnectCause(DisconnectCause.LOCAL))
    }

    private fun end(cause: DisconnectCause) {
        logger.log("end call: $cause")
        scope.cancel()
        setDisconnected(cause)
        destroy()
    }
}
