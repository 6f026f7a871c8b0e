/*
 * Requests the A2DP and headset profile proxies, keeps one wrapper per connected proxy, and tells
 * a ConnectionListener whether a Bluetooth audio device is usable. connectProfiles registers a
 * connection receiver and asks the adapter for proxies, and onServiceConnected and
 * onServiceDisconnected add and remove the wrappers. A device connect restarts the attempt on the
 * preferred profile, while a disconnect stops every profile. Failed attempts retry up to
 * MAX_RECONNECT_COUNT times before onBluetoothUnavailable, and release unregisters, stops and
 * clears everything.
 */
package net.evvotec.anymeeting.data.datasource.hardware.bluetooth

import app.bluetooth.A2dpProfileHandler as BluetoothA2dpWrapper
import android.annotation.SuppressLint
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.media.AudioManager
import app.logging.LogManager
import java.util.ArrayList
import java.util.Collections

@SuppressLint("MissingPermission")
class BluetoothUtil(
    private val mContext: Context,
    private val listener: ConnectionListener?
) : BluetoothProfile.ServiceListener, BluetoothProfileWrapper.ProfileListener {

    private val logger =
        LogManager.createLogger("BluetoothUtil", "UI")

    interface ConnectionListener {
        fun onBluetoothUnavailable()
        fun onBluetoothDeviceConnectionChange(connected: Boolean)
    }

    private val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    private val audioManager: AudioManager =
        mContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Lookups and iteration take the list's own lock, which a synchronized list needs for
     * traversal.
     */
    private val bluetoothProfiles =
        Collections.synchronizedList(ArrayList<BluetoothProfileWrapper>())
    private var retryCount = 0
    private var reconnecting = false

    private val connectionReceiver = object : BluetoothConnectBroadcastReceiver() {
        override fun onProfileStateChanged(
            profileType: Int,
            connected: Boolean,
            device: BluetoothDevice?
        ) {
            // The wrapper's devices are updated before notifying, so the listener sees the new
            // state. A connect then restarts an attempt without resetting the retry count, while a
            // disconnect stops all profiles and resets it.
            val profile = getProfile(profileType)
            profile?.updateDevices(device, connected)
            notifyListener()
            if (connected) {
                reconnect(false)
            } else {
                disconnectProfiles()
            }
        }
    }

    private fun getProfile(profileType: Int): BluetoothProfileWrapper? {
        return synchronized(bluetoothProfiles) {
            bluetoothProfiles.firstOrNull { bluetoothProfile ->
                bluetoothProfile.profileType == profileType
            }
        }
    }

    private fun notifyListener() {
        listener?.onBluetoothDeviceConnectionChange(getConnectedProfile()?.hasConnectedDevice() == true)
    }

    override fun onProfileConnectionChanged(profileType: Int, connected: Boolean) {
        if (!connected && reconnecting) {
            // The increment is postfix, so with MAX_RECONNECT_COUNT at 2 the first two failures
            // see 0 and 1 and retry, and the third sees 2 and reports unavailable. The profile is
            // stopped without notifying, so this handler is not re-entered before start runs
            // again. Failures outside a reconnect are ignored.
            if (retryCount++ < MAX_RECONNECT_COUNT) {
                getProfile(profileType)?.stop(audioManager, false)
                reconnect(false)
            } else {
                listener?.onBluetoothUnavailable()
            }
        }
    }

    override fun onProfileFailed() {
        listener?.onBluetoothUnavailable()
    }

    fun getConnectedProfile(): BluetoothProfileWrapper? {
        // Headset is checked before A2DP, so when both hold a device the headset wrapper wins.
        return arrayOf(getProfile(BluetoothProfile.HEADSET),
                       getProfile(BluetoothProfile.A2DP))
            .firstOrNull { it?.hasConnectedDevice() == true }
    }

    fun getConnectedDevices(): Collection<BluetoothDevice> {
        // A HashSet turns a device reported by both profiles into a single entry.
        val devices = HashSet<BluetoothDevice>()
        synchronized(bluetoothProfiles) {
            for (profile in bluetoothProfiles) {
                devices.addAll(profile.connectedDevices)
            }
        }
        return devices
    }

    fun isA2dpConnected(): Boolean {
        return getConnectedProfile()?.profileType == BluetoothProfile.A2DP
    }

    fun connectProfiles(): Boolean {
        connectionReceiver.register(mContext)
        adapter ?: return false
        val isProfileA2PAvailable =
            try {
                adapter.getProfileProxy(mContext, this, BluetoothProfile.A2DP)
            } catch (ex: Exception) {
                ex.printStackTrace()
                false
            }

        // The headset proxy is requested only when the audio manager reports SCO available
        // off-call. Each getProfileProxy result only tells whether the request was accepted; the
        // wrappers arrive later through onServiceConnected.
        val isProfileHeadsetAvailable = if (audioManager.isBluetoothScoAvailableOffCall) {
            try {
                adapter.getProfileProxy(mContext, this, BluetoothProfile.HEADSET)
            } catch (ex: Exception) {
                ex.printStackTrace()
                false
            }
        } else {
            false
        }
        return isProfileHeadsetAvailable || isProfileA2PAvailable
    }

    fun reconnect(reset: Boolean) {
        if (reset) {
            retryCount = 0
        }
        reconnecting = true
        // Without a connected profile, this only sets the reconnecting flag.
        getConnectedProfile()?.apply {
            logger.log("BT Reconnect retry №$retryCount")
            try {
                start(audioManager)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    fun disconnectProfiles() {
        retryCount = 0
        reconnecting = false
        synchronized(bluetoothProfiles) {
            bluetoothProfiles.forEach { it.stop(audioManager, true) }
        }
    }

    fun release() {
        connectionReceiver.unregister(mContext)
        disconnectProfiles()
        // The list is cleared after every wrapper has been stopped. The final notifyListener then
        // finds no profile and reports false.
        bluetoothProfiles.clear()
        notifyListener()
    }

    override fun onServiceConnected(profileType: Int, proxy: BluetoothProfile) {
        when (profileType) {
            BluetoothProfile.A2DP -> {
                if (proxy is BluetoothA2dp) {
                    // A proxy of an unexpected class is ignored, but the listener is still
                    // notified below.
                    bluetoothProfiles.add(BluetoothA2dpWrapper(mContext, proxy, this))
                }
            }
            BluetoothProfile.HEADSET -> {
                if (proxy is BluetoothHeadset) {
                    bluetoothProfiles.add(BluetoothHeadsetWrapper(mContext, proxy, this))
                }
            }
        }
        notifyListener()
    }

    override fun onServiceDisconnected(profileType: Int) {
        getProfile(profileType)?.apply {
            stop(audioManager, true)
            bluetoothProfiles.remove(this)
        }
        notifyListener()
    }

    companion object {
        private const val MAX_RECONNECT_COUNT = 2
    }
}
