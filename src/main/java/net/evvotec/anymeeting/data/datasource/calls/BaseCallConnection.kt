/*
 * Subclasses supply the route mask, the Bluetooth devices, route switching and release, and call
 * postAudioDevice on each route change so observers of audioDevice follow it.
 * isSupportedAudioRoute and canEnableBluetooth only test that mask.
 */
package net.evvotec.anymeeting.data.datasource.calls

import android.bluetooth.BluetoothDevice
import android.telecom.CallAudioState
import android.telecom.Connection
import androidx.lifecycle.MutableLiveData
import app.logging.LogManager
import audio.AudioDevice
import audio.AudioDeviceType
import meeting.CallStateListener

/**
 * The call that carries the meeting audio: it reports the route in use through [audioDevice] and
 * the call's start and end to [callStateListener].
 */
abstract class BaseCallConnection(val isVideoCall: Boolean) : Connection() {

    val logger = LogManager.createLogger("CallConnection", "Service call connection")

    /** The route audio currently goes through; null until the call has a route. */
    val audioDevice = MutableLiveData<AudioDevice>()

    /**
     * Assigned after construction, so events fired before it is set are dropped by the safe calls.
     */
    var callStateListener: CallStateListener? = null

    /** The speaker is a default route only for video meetings; audio-only calls keep the handset. */
    val isSpeakerAllowed: Boolean
        get() = isVideoCall

    /** Bit mask of CallAudioState.ROUTE_* values the call can use, or null before it is known. */
    abstract val supportedAudioDeviceRoutes: Int?

    /** The Bluetooth devices audio can be routed to one by one. */
    abstract val supportedBluetoothDevices: Collection<BluetoothDevice>

    abstract fun setAudioDevice(type: AudioDeviceType, name: String? = null, address: String? = null)

    /**
     * A null mask counts as 0. For example, mask 9 (earpiece 1 plus speaker 8) ANDed with
     * ROUTE_BLUETOOTH 2 gives 0, so the result is false.
     */
    fun isSupportedAudioRoute(route: Int): Boolean = ((supportedAudioDeviceRoutes ?: 0) and route) != 0

    fun canEnableBluetooth(): Boolean = isSupportedAudioRoute(CallAudioState.ROUTE_BLUETOOTH)

    /** Ends the call from the app's side. */
    abstract fun release()

    protected fun postAudioDevice(device: AudioDevice) {
        logger.log("Audio device: $device")
        // postValue can be called from any thread; values posted in quick succession may collapse
        // to the last one.
        audioDevice.postValue(device)
    }
}
