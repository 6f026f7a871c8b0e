package audio

import java.io.Serializable

/**
 * One selectable audio route; a Bluetooth route may name a single device by its name and address.
 * Serializable so a device list can be passed in fragment arguments.
 */
data class AudioDevice(
    val type: AudioDeviceType,
    val name: String? = null,
    val address: String? = null
) : Serializable
