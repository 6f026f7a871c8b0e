/*
 * Predicate for filtering audio devices, true only for handset-type devices.
 */
package app.main.update

import audio.AudioDevice
import audio.AudioDeviceType

object HandsetFilter : Function1<AudioDevice, Boolean> {
    override fun invoke(it: AudioDevice) = it.type == AudioDeviceType.HANDSET
}
