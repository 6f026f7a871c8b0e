/*
 * Adapts a Bluetooth headset profile to the BluetoothProfileWrapper contract and routes call audio
 * over a SCO link. It selects a connected device when it is built. It then starts or stops voice
 * recognition on that device and switches SCO on or off around the base-class start and stop.
 */
package net.evvotec.anymeeting.data.datasource.hardware.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.media.AudioManager
import app.logging.LogManager

class BluetoothHeadsetWrapper(
    context: Context,
    private val headset: BluetoothHeadset,
    callback: BluetoothProfileWrapper.ProfileListener
) : BluetoothProfileWrapper(context, headset, callback) {

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this call happens
     * before the logger and profileType values below are assigned.
     */
    init {
        selectConnectedDevice()
    }

    private val logger = LogManager.createLogger(
        "BluetoothHeadsetWrapper",
        "UI"
    )

    override val profileType: Int = BluetoothProfile.HEADSET

    /**
     * Does nothing until a device has been selected.
     */
    override fun checkConnection() {
        connectedDevice?.let { device ->
            headset.startVoiceRecognition(device)
            logger.log("Starting bt headset")
        }
    }

    /**
     * A SecurityException is printed rather than thrown, so releasing the profile never propagates
     * it.
     */
    override fun releaseProfile() {
        connectedDevice?.let { device ->
            try {
                headset.stopVoiceRecognition(device)
                logger.log("Stopping bt headset")
            } catch (e: SecurityException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * A null device is never active.
     */
    override fun isActiveDevice(device: BluetoothDevice?): Boolean = device != null && headset.isAudioConnected(device)

    @Suppress("DEPRECATION")
    override fun start(audioManager: AudioManager) {
        super.start(audioManager)

        // Checking the SCO flag first keeps SCO from being started twice; stop mirrors this and
        // tears down only a link that is on.
        if (!audioManager.isBluetoothScoOn) {
            audioManager.startBluetoothSco()
            audioManager.isBluetoothScoOn = true
        }
    }

    @Suppress("DEPRECATION")
    override fun stop(audioManager: AudioManager, forced: Boolean) {
        super.stop(audioManager, forced)

        if (audioManager.isBluetoothScoOn) {
            audioManager.stopBluetoothSco()
            audioManager.isBluetoothScoOn = false
        }
    }
}
