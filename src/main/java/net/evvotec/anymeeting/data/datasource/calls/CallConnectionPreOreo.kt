/*
 * Routing goes through AudioStreamManager, and phone calls are watched through GsmCallsMonitor
 * instead of Telecom. Construction starts both, then picks the default device and reports the
 * start on the main thread. release cancels that work, stops both, and disconnects and destroys
 * the Connection.
 */
package net.evvotec.anymeeting.data.datasource.calls

import android.bluetooth.BluetoothDevice
import android.telecom.DisconnectCause
import app.network2.AudioStreamManager
import audio.AudioDeviceType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.evvotec.anymeeting.data.datasource.hardware.GsmCallsMonitor

/**
 * The meeting call where Telecom doesn't place one (before API 26, or when the system refuses or
 * takes too long): the app routes the audio itself; a phone call pauses the meeting's audio until it ends.
 */
class CallConnectionPreOreo(
    private val audioStreamManager: AudioStreamManager,
    private val gsmCallsMonitor: GsmCallsMonitor,
    isVideoCall: Boolean,
) : BaseCallConnection(isVideoCall) {

    private val scope = CoroutineScope(Dispatchers.Main)

    private val gsmCallsListener = object : GsmCallsMonitor.CallStateListener {
        override fun onGsmCallsUpadted(inCall: Boolean) {
            // A phone call holds the meeting's audio until it ends; the meeting goes on.
            logger.log("Phone call: $inCall")
            callStateListener?.onCallHeld(inCall)
        }
    }

    init {
        // Every device the manager reports is posted to audioDevice observers.
        audioStreamManager.start { postAudioDevice(it) }
        gsmCallsMonitor.startListening(gsmCallsListener)
        // The listener is set once the call has been handed on, so the start is reported with the
        // default device.
        scope.launch {
            // Dispatchers.Main posts this block instead of running it inside init, so a listener
            // assigned right after construction on the main thread is in place for onCallStarted.
            chooseDefaultActiveAudioDevice()
            callStateListener?.onCallStarted()
        }
    }

    override val supportedAudioDeviceRoutes: Int?
        get() = audioStreamManager.supportedRoutes

    /** Bluetooth is one route (SCO) here, not a choice of devices. */
    override val supportedBluetoothDevices: Collection<BluetoothDevice>
        get() = emptyList()

    override fun setAudioDevice(type: AudioDeviceType, name: String?, address: String?) {
        logger.log("setAudioDevice $type $name")
        // Name and address are ignored; only the type reaches the manager.
        audioStreamManager.setRoute(type)
    }

    override fun release() {
        logger.log("release")
        // Cancelled first, so a start that is still pending can't report onCallStarted after
        // release.
        scope.cancel()
        gsmCallsMonitor.stopListening()
        audioStreamManager.stop()
        setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
        destroy()
    }
}
