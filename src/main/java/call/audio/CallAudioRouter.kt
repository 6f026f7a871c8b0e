/*
 * Routes meeting audio through a system-managed call. connect asks the telecom wrapper for a call
 * connection; on the main scope it then stores the connection, attaches the caller's state
 * listener and observes the audio device the call reports. Each reported device is reposted to
 * selectedDevice, which screens read through getSelectedDevice. Selecting a device and listing the
 * available ones both act on the stored connection, so they do nothing or return nothing until the
 * callback has run. disconnect detaches and releases the connection.
 */
package call.audio

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.coroutines.AppDispatchers
import app.coroutines.CoroutineScopes
import app.logging.LogManager
import audio.AudioDevice
import audio.AudioDeviceType
import audio.AudioRouteResolver
import kotlinx.coroutines.launch
import meeting.AudioDeviceController
import meeting.CallStateListener
import net.evvotec.anymeeting.data.datasource.calls.BaseCallConnection
import telecom.TelecomManagerWrapper

/**
 * Places the call that carries the meeting audio through [telecomManagerWrapper], follows the
 * route that call reports and offers the routes it supports as the selectable devices.
 */
class CallAudioRouter(
    private val telecomManagerWrapper: TelecomManagerWrapper,
    private val audioRouteResolver: AudioRouteResolver,
) : AudioDeviceController {

    private val logger = LogManager.createLogger("CallAudioRouter", "Service call connection")

    private val mainScope = CoroutineScopes.scopeFor(AppDispatchers.dispatcher())

    private val selectedDevice = MutableLiveData<AudioDevice>()

    private val deviceObserver = Observer<AudioDevice> { postDeviceState(it) }

    private var connection: BaseCallConnection? = null

    /** Places the call for the meeting [code]; [listener] hears when it starts and ends. */
    override fun connect(code: String, isVideo: Boolean, listener: CallStateListener) {
        logger.log("connect video=$isVideo")
        // Any earlier call is torn down first, so at most one connection holds the observer and
        // the listener.
        disconnect()
        telecomManagerWrapper.requestCallConnection(code, isVideo) { callConnection ->
            // The call may come from the system's or the timeout's thread; LiveData is observed on
            // the main thread.
            mainScope.launch {
                connection = callConnection
                // A null connection means no call was granted; the field then stays null and the
                // router remains inactive.
                callConnection?.let {
                    it.callStateListener = listener
                    it.audioDevice.observeForever(deviceObserver)
                }
            }
        }
    }

    override fun disconnect() {
        telecomManagerWrapper.reset()
        val current = connection ?: return
        logger.log("disconnect")
        // The field is cleared at once, so later calls see no call, while detaching and releasing
        // happen on the main scope.
        connection = null
        mainScope.launch {
            current.audioDevice.removeObserver(deviceObserver)
            current.callStateListener = null
            current.release()
        }
    }

    /** The routes of the current call; none without a call. */
    override fun getAvailableDevices(): List<AudioDevice> {
        val current = connection ?: return emptyList()
        // The headphones flag comes from the route the call currently reports; it is false if no
        // route has been reported yet.
        return audioRouteResolver.getAudioRoutes(
            current.audioDevice.value?.type == AudioDeviceType.HEADPHONES,
            current.supportedAudioDeviceRoutes,
            current.supportedBluetoothDevices
        )
    }

    override fun getSelectedDevice(): LiveData<AudioDevice> = selectedDevice

    override fun selectDevice(audioDevice: AudioDevice) {
        logger.log("selectDevice $audioDevice")
        // Only the call's route changes here; selectedDevice updates when the call reports the new
        // route back through the observer.
        connection?.setAudioDevice(audioDevice.type, audioDevice.name, audioDevice.address)
    }

    /** The route the call reports becomes the selected device. */
    fun postDeviceState(device: AudioDevice) {
        selectedDevice.postValue(device)
    }
}
