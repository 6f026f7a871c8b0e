/*
 * A contract for connecting to audio routing, listing the available devices, and observing or
 * changing the selected one.
 */
package meeting;

import androidx.lifecycle.LiveData;

import java.util.List;

import audio.AudioDevice;

public interface AudioDeviceController {

	void connect(String routeCapabilities, boolean s, CallStateListener l);

	void disconnect();

	List<AudioDevice> getAvailableDevices();

	LiveData<AudioDevice> getSelectedDevice();

	void selectDevice(AudioDevice audioDevice);
}
