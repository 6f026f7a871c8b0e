/*
 * Keeps the meeting's audio routing in AudioManager state. start saves the mode and speaker
 * setting, requests focus, switches to communication mode and registers a receiver for headset
 * plugs and SCO updates; stop undoes all of this. The route listener receives currentDevice after
 * start, after every setRoute and on every broadcast. currentDevice and supportedRoutes are read
 * fresh from AudioManager on each access.
 */
package app.network2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.telecom.CallAudioState
import app.logging.LogManager
import audio.AudioDevice
import audio.AudioDeviceType

/** The component's name for the audio stream manager. */
typealias CallMapper = AudioStreamManager

/**
 * Routes the meeting audio through Android's AudioManager when no Telecom call does it (the
 * pre-Oreo connection): holds audio focus in communication mode while active, switches between
 * handset, headphones, speaker and Bluetooth, and reports each route the device ends up on.
 */
class AudioStreamManager(context: Context) {

    private val logger = LogManager.createLogger("AudioStreamManager", "Service call connection")

    /**
     * Registration and unregistration both use this context, and the two must match for
     * unregisterReceiver to succeed.
     */
    private val appContext = context.applicationContext ?: context

    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Cleared by stop, so no route is reported after it.
     */
    private var routeListener: ((AudioDevice) -> Unit)? = null

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, so teardown
     * runs only while this is true, however often stop is called.
     */
    private var active = false

    /**
     * Captured on the first start only, before communication mode is set, and restored by stop.
     */
    private var savedMode = AudioManager.MODE_NORMAL

    private var savedSpeakerOn = false

    /**
     * Focus changes are only logged; losing focus does not stop or mute anything here.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        logger.log("Audio focus changed: $change")
    }

    /** Headset plugs and Bluetooth SCO changes move the route, so they are reported again. */
    private val routeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The headset plug extra "state" is 1 when a headset is plugged in; an unplug leaves
            // the speaker setting untouched.
            if (intent?.action == AudioManager.ACTION_HEADSET_PLUG && intent.getIntExtra("state", 0) == 1) {
                // A plugged headset takes the audio off the speaker.
                audioManager.isSpeakerphoneOn = false
            }
            // Reported for every received broadcast, SCO updates included, with whatever route
            // AudioManager shows at that moment.
            notifyRoute()
        }
    }

    /** True while the meeting holds the audio stream, between start and stop. */
    fun isActive(): Boolean = active

    /**
     * Takes audio focus for a voice call in communication mode and reports the current route,
     * then every change, to [listener]. Starting again only replaces the listener.
     */
    @Suppress("DEPRECATION")
    fun start(listener: (AudioDevice) -> Unit) {
        // Set before the guard, so a repeated start switches the listener and still triggers an
        // immediate report.
        routeListener = listener
        if (!active) {
            active = true
            savedMode = audioManager.mode
            savedSpeakerOn = audioManager.isSpeakerphoneOn
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN)
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            val filter = IntentFilter().apply {
                addAction(AudioManager.ACTION_HEADSET_PLUG)
                addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
            }
            // Both are system broadcasts; from API 33 the receiver states that no app may send them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(routeReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                appContext.registerReceiver(routeReceiver, filter)
            }
            logger.log("Audio stream started")
        }
        // Runs on every start, so the listener learns the current route at once.
        notifyRoute()
    }

    /** Gives the audio back: Bluetooth SCO off, the earlier mode and speaker state, focus abandoned. */
    @Suppress("DEPRECATION")
    fun stop() {
        routeListener = null
        if (!active) {
            return
        }
        active = false
        // Unregistered first, so the SCO and speaker changes below no longer reach routeReceiver.
        appContext.unregisterReceiver(routeReceiver)
        stopBluetooth()
        audioManager.isSpeakerphoneOn = savedSpeakerOn
        // Mode and speaker go back to what the first start saw, for example MODE_NORMAL with the
        // speaker off.
        audioManager.mode = savedMode
        audioManager.abandonAudioFocus(focusListener)
        logger.log("Audio stream stopped")
    }

    /**
     * Bit mask of the CallAudioState.ROUTE_* values audio can go to now. A plugged headset takes
     * the place of the earpiece, as in a Telecom call.
     */
    val supportedRoutes: Int
        get() {
            // The speaker is always listed; a plugged headset plus a Bluetooth SCO device gives
            // ROUTE_SPEAKER (8) | ROUTE_WIRED_HEADSET (4) | ROUTE_BLUETOOTH (2) = 14.
            var routes = CallAudioState.ROUTE_SPEAKER
            routes = routes or if (isHeadsetPlugged()) {
                CallAudioState.ROUTE_WIRED_HEADSET
            } else {
                CallAudioState.ROUTE_EARPIECE
            }
            if (isBluetoothAvailable()) {
                routes = routes or CallAudioState.ROUTE_BLUETOOTH
            }
            return routes
        }

    /** Sends the audio to [type]; the handset and headphones both mean neither speaker nor Bluetooth. */
    fun setRoute(type: AudioDeviceType) {
        logger.log("setRoute $type")
        when (type) {
            AudioDeviceType.SPEAKER -> {
                // SCO is dropped first, since currentDevice reports Bluetooth whenever SCO is
                // flagged on.
                stopBluetooth()
                audioManager.isSpeakerphoneOn = true
            }
            AudioDeviceType.BLUETOOTH -> {
                audioManager.isSpeakerphoneOn = false
                // startBluetoothSco connects asynchronously; setting isBluetoothScoOn right away
                // lets currentDevice report BLUETOOTH in the notify below.
                audioManager.startBluetoothSco()
                audioManager.isBluetoothScoOn = true
            }
            AudioDeviceType.HANDSET, AudioDeviceType.HEADPHONES -> {
                // With the speaker and SCO both off, currentDevice tells these two apart only by
                // whether a headset is plugged in.
                stopBluetooth()
                audioManager.isSpeakerphoneOn = false
            }
        }
        notifyRoute()
    }

    /** The route audio goes to now: Bluetooth, then speaker, then a plugged headset, else the handset. */
    val currentDevice: AudioDevice
        get() = AudioDevice(
            when {
                // The order matters: SCO wins over the speaker, and a headset counts only when
                // neither of them is on.
                audioManager.isBluetoothScoOn -> AudioDeviceType.BLUETOOTH
                audioManager.isSpeakerphoneOn -> AudioDeviceType.SPEAKER
                isHeadsetPlugged() -> AudioDeviceType.HEADPHONES
                else -> AudioDeviceType.HANDSET
            }
        )

    private fun notifyRoute() {
        routeListener?.invoke(currentDevice)
    }

    private fun stopBluetooth() {
        // Acts only when SCO is flagged on, so switching between speaker and handset never calls
        // stopBluetoothSco.
        if (audioManager.isBluetoothScoOn) {
            audioManager.isBluetoothScoOn = false
            audioManager.stopBluetoothSco()
        }
    }

    @Suppress("DEPRECATION")
    private fun isHeadsetPlugged(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return audioManager.isWiredHeadsetOn
        }
        // Wired headsets, wired headphones and USB headsets all count as a plugged headset.
        return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
            it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                it.type == AudioDeviceInfo.TYPE_USB_HEADSET
        }
    }

    private fun isBluetoothAvailable(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before API 23 this asks whether the platform supports SCO outside calls, not whether
            // a device is connected.
            return audioManager.isBluetoothScoAvailableOffCall
        }
        return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
        }
    }
}
