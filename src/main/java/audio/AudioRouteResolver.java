/*
 * Turns a route-capability bit mask into an ordered list of audio routes: at most one wired route,
 * with headphones before handset, then speaker, then Bluetooth entries. A null mask gives an empty
 * list.
 */
package audio;

import android.bluetooth.BluetoothDevice;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import audio.AudioDevice;

public final class AudioRouteResolver {

	public final List<AudioDevice> getAudioRoutes(boolean headphonesReported, Integer routeCapabilities, Collection<BluetoothDevice> bondedDevices) {
		List<AudioDevice> audioRoutes = new ArrayList();
		if (routeCapabilities != null) {
			// Example: mask 13 (bits 1, 4 and 8) with headphonesReported false skips headphones
			// and adds HANDSET, then SPEAKER.
			if (hasFlag(routeCapabilities, 4) && headphonesReported) {
				audioRoutes.add(new AudioDevice(AudioDeviceType.HEADPHONES, null, null));
			} else if (hasFlag(routeCapabilities, 1)) {
				audioRoutes.add(new AudioDevice(AudioDeviceType.HANDSET, null, null));
			}
			if (hasFlag(routeCapabilities, 8)) {
				audioRoutes.add(new AudioDevice(AudioDeviceType.SPEAKER, null, null));
			}
			if (hasFlag(routeCapabilities, 2)) {
				// Individual Bluetooth devices are only listed from API 28 on
				if (Build.VERSION.SDK_INT < 28) {
					// Below API 28 the bonded devices passed in are ignored and replaced with
					// an empty list.
					bondedDevices = Collections.emptyList();
				}
				// When the Bluetooth bit is set but there are no devices, a single unnamed
				// BLUETOOTH route is still added, so the bit always yields at least one entry.
				if (bondedDevices == null || bondedDevices.isEmpty()) {
					audioRoutes.add(new AudioDevice(AudioDeviceType.BLUETOOTH, null, null));
				} else {
					for (BluetoothDevice bondedDevice : bondedDevices) {
						String name = bondedDevice.getName();
						String address = bondedDevice.getAddress();
						audioRoutes.add(new AudioDevice(AudioDeviceType.BLUETOOTH, name, address));
					}
				}
			}
		}
		return audioRoutes;
	}

	private final boolean hasFlag(int value, int flag) {
		// Any shared bit makes the result positive; for example, 12 & 4 = 4, which is greater than
		// 0.
		return (value & flag) > 0;
	}
}
