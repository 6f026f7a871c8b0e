/*
 * Extension on BaseCallConnection that waits one second and then routes call audio by fixed
 * priority: wired headset first, then Bluetooth when canEnableBluetooth allows it, then speaker if
 * allowed and supported, otherwise the handset.
 */
package net.evvotec.anymeeting.data.datasource.calls

import android.telecom.CallAudioState
import audio.AudioDeviceType
import kotlinx.coroutines.delay

// Picks the default audio device after a short delay
internal suspend fun BaseCallConnection.chooseDefaultActiveAudioDevice() {
    delay(1000)
    logger.log("chooseDefaultActiveAudioDevice $supportedAudioDeviceRoutes")
    when {
        isSupportedAudioRoute(CallAudioState.ROUTE_WIRED_HEADSET) ->
            setAudioDevice(AudioDeviceType.HEADPHONES)

        canEnableBluetooth() -> {
            // With no supported Bluetooth device listed, name and address are passed on as null.
            val item = supportedBluetoothDevices.firstOrNull()
            setAudioDevice(AudioDeviceType.BLUETOOTH, item?.name, item?.address)
        }

        isSpeakerAllowed && isSupportedAudioRoute(CallAudioState.ROUTE_SPEAKER) ->
            setAudioDevice(AudioDeviceType.SPEAKER)

        else -> setAudioDevice(AudioDeviceType.HANDSET)
    }
}
