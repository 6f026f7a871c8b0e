/*
 * Names the audio input device and defaults to "Android mic". It is written under the key
 * "audioIn", even though the property is called videoIn.
 */
package app.stats

import com.google.gson.annotations.SerializedName

data class StatsAudioDeviceInfo(
	@SerializedName("audioIn")
	val videoIn: String = "Android mic"
)
