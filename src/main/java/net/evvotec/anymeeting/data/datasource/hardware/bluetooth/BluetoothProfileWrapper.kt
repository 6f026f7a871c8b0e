/*
 * Base wrapper around one Bluetooth profile proxy. It keeps the set of connected non-wearable
 * devices and picks one as connectedDevice, then runs a connect attempt whose outcome goes to a
 * ProfileListener. start registers an audio-state receiver and, when a device is present, runs a
 * five-second timer that calls the subclass's checkConnection each second. A connected broadcast
 * cancels the timer and reports true, and an exception from checkConnection reports failure. stop
 * tears the attempt down through releaseProfile and can report the profile as disconnected.
 */
package net.evvotec.anymeeting.data.datasource.hardware.bluetooth

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.CountDownTimer
import app.logging.LogManager

abstract class BluetoothProfileWrapper(
    private val context: Context,
    btProfile: BluetoothProfile,
    private val listener: ProfileListener?
) {
    private val logger =
        LogManager.createLogger("BaseBluetoothProfileWrapper", "UI")

    private var running = false
    private var pending = false

    /**
     * The timer runs for 5000 ms with 1000 ms ticks, so checkConnection is tried about five times
     * per attempt. A NullPointerException or SecurityException from it ends the attempt early and
     * reports onProfileFailed instead of a connection result.
     */
    private val connectionTimer = object : CountDownTimer(5000, 1000) {
        override fun onFinish() {
            running = false
            notifyListener(pending)
        }

        override fun onTick(millisUntilFinished: Long) {
            if (running) {
                try {
                    checkConnection()
                } catch (ex: NullPointerException) {
                    cancel()
                    running = false
                    pending = false
                    notifyListenerLost()
                } catch (sec: SecurityException) {
                    cancel()
                    running = false
                    pending = false
                    notifyListenerLost()
                }
            }
        }
    }
    /**
     * Built once from the proxy's connected devices at construction and afterwards kept current
     * only through updateDevices. deviceFilter drops wearables in both places.
     */
    val connectedDevices = btProfile.connectedDevices.filter(deviceFilter).toMutableSet()
    var connectedDevice: BluetoothDevice? = null
        private set
    private val stateReceiver = ProfileAudioStateReceiver()

    abstract val profileType: Int

    fun hasConnectedDevice(): Boolean {
        return connectedDevice != null
    }

    @Synchronized
    fun updateDevices(device: BluetoothDevice?, connected: Boolean) {
        if (connected) {
            device?.also {
                if (deviceFilter(it)) connectedDevices.add(it)
            }
        } else {
            device?.also { connectedDevices.remove(it) }
        }
        selectConnectedDevice()
    }

    open fun start(audioManager: AudioManager) {
        stateReceiver.register(context)
        // Without a connected device only the receiver is registered and no attempt starts. While
        // a timer is already running, no second one starts.
        if (hasConnectedDevice() && !running && !pending) {
            running = true
            connectionTimer.start()
        }
    }

    open fun stop(audioManager: AudioManager, notifyListeners: Boolean) {
        stateReceiver.unregister(context)
        if (running) {
            connectionTimer.cancel()
        }
        // releaseProfile is the subclass hook. The flags are cleared after it, so a later start
        // can begin a fresh attempt.
        releaseProfile()
        pending = false
        running = false
        if (notifyListeners) {
            listener?.onProfileConnectionChanged(profileType, false)
        }
    }

    @Synchronized
    protected fun selectConnectedDevice() {
        // Example: with devices A and B where only B is active, the loop assigns A, then B, and
        // stops on B. If none is active, the last device in insertion order stays selected, and an
        // empty set leaves null.
        connectedDevice = null
        if (connectedDevices.size > 0) {
            val iterator = connectedDevices.iterator()
            while (iterator.hasNext()) {
                val connectedDevice = iterator.next()
                this.connectedDevice = connectedDevice
                if (isActiveDevice(this.connectedDevice)) {
                    break
                }
            }
        }
    }

    private fun notifyListener(connected: Boolean) {
        listener?.onProfileConnectionChanged(profileType, connected)
    }

    private fun notifyListenerLost() {
        listener?.onProfileFailed()
    }

    override fun toString(): String {
        return "Profile: ${when (profileType) {
            BluetoothProfile.HEADSET -> "Headset"
            BluetoothProfile.A2DP -> "A2dp"
            else -> "Unknown"
        }}, has device: ${hasConnectedDevice()}, is started:$pending"
    }

    @Throws((NullPointerException::class), (SecurityException::class))
    abstract fun checkConnection()

    abstract fun releaseProfile()
    abstract fun isActiveDevice(device: BluetoothDevice?): Boolean

    interface ProfileListener {
        fun onProfileConnectionChanged(profileType: Int, connected: Boolean)
        fun onProfileFailed()
    }

    /**
     * register sets the registered flag, and the states handled in onReceive also set it.
     * unregister only calls unregisterReceiver while the flag is true.
     */
    private inner class ProfileAudioStateReceiver : BroadcastReceiver() {

        private var registered = false

        fun register(context: Context) {
            if (!registered) {
                val filter = IntentFilter().apply {
                    addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)
                    addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                }
                context.registerReceiver(this, filter)
                registered = true
            }
        }

        override fun onReceive(context: Context, intent: Intent?) {
            val action = intent?.action
            if (intent != null && (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED == action
                        || BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED == action)
            ) {
                // A missing state defaults to STATE_AUDIO_DISCONNECTED and is handled like a
                // disconnect.
                val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED)
                logger.log("Bluetooth device state: $state")
                when (state) {
                    BluetoothProfile.STATE_DISCONNECTED,
                    BluetoothHeadset.STATE_AUDIO_DISCONNECTED -> {
                        registered = false
                        // While an attempt is running, a disconnect is not reported; the timer
                        // decides the result.
                        if (!running) {
                            notifyListener(false)
                        }
                    }

                    BluetoothProfile.STATE_CONNECTED,
                    BluetoothHeadset.STATE_AUDIO_CONNECTED -> {
                        // A connection ends the attempt at once, without waiting for the timer to
                        // finish.
                        connectionTimer.cancel()
                        registered = true
                        running = false
                        notifyListener(true)
                    }

                    BluetoothProfile.STATE_CONNECTING,
                    BluetoothProfile.STATE_DISCONNECTING,
                    BluetoothHeadset.STATE_AUDIO_CONNECTING -> {
                        registered = false
                    }

                    else -> {
                    }

                }
            }
        }

        fun unregister(context: Context) {
            if (registered) {
                context.unregisterReceiver(this)
                registered = false
                registered = false
            }
        }
    }

    companion object {

        // Skips wearable devices
        private val deviceFilter: (BluetoothDevice) -> Boolean = { device ->
            device.bluetoothClass?.majorDeviceClass != BluetoothClass.Device.Major.WEARABLE
        }
    }

}
