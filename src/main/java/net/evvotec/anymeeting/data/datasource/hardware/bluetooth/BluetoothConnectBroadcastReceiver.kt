/*
 * Base receiver that listens for headset and A2DP connection-state broadcasts and passes each one
 * to onProfileStateChanged with the matching profile constant, a connected flag and the device. A
 * flag guards register and unregister, so repeated calls do nothing extra.
 */
package net.evvotec.anymeeting.data.datasource.hardware.bluetooth

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

abstract class BluetoothConnectBroadcastReceiver : BroadcastReceiver() {
    private var registered = false

    fun register(context: Context) {
        if (!registered) {
            val filter = IntentFilter()
            filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
            filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
            context.registerReceiver(this, filter)
            registered = true
        }
    }

    fun unregister(context: Context) {
        if (registered) {
            context.unregisterReceiver(this)
            registered = false
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        val device = intent?.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        // The state is read with a disconnected default and compared to STATE_CONNECTED.
        // Connecting, disconnecting and a null intent therefore all count as not connected.
        val connected = intent?.getIntExtra(BluetoothProfile.EXTRA_STATE,
                                            BluetoothProfile.STATE_DISCONNECTED)
                                            ?.equals(BluetoothProfile.STATE_CONNECTED) ?: false
        val action = intent?.action
        // Any other action is ignored; the filter only adds these two.
        when {
            BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED == action -> {
                onProfileStateChanged(BluetoothProfile.HEADSET, connected, device)
            }
            BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED == action -> {
                onProfileStateChanged(BluetoothProfile.A2DP, connected, device)
            }
        }
    }

    abstract fun onProfileStateChanged(
        profileType: Int,
        connected: Boolean,
        device: BluetoothDevice?
    )
}
