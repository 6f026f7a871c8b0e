package app.bluetooth

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import net.evvotec.anymeeting.data.datasource.hardware.bluetooth.BluetoothProfileWrapper

/**
 * Bluetooth Advanced Audio Distribution profile (A2DP) is profile that transmits audio stream from source to client.
 */
internal class A2dpProfileHandler(
    context: Context,
    private val btProfile: BluetoothA2dp,
    profileListener: BluetoothProfileWrapper.ProfileListener,
) : BluetoothProfileWrapper(
    context,
    btProfile,
    profileListener,
) {

    init {
        // Runs only after the BluetoothProfileWrapper constructor has finished.
        selectConnectedDevice()
    }

    override val profileType: Int = BluetoothProfile.A2DP

    override fun isActiveDevice(device: BluetoothDevice?): Boolean {
        // A device that is connected but not streaming audio counts as inactive.
        return device != null && btProfile.isA2dpPlaying(device)
    }

    override fun checkConnection() {
        // no implementation needed
    }

    override fun releaseProfile() {
        // no implementation needed
    }
}
