package app.stats

import com.google.gson.annotations.SerializedName as JsonField

/**
 * The Kotlin property is named videoIn, but it is serialized under the key "audioIn".
 */
data class StatsAudioDeviceInfo(
	@JsonField("audioIn")
	val videoIn: String = "Android mic"
)
