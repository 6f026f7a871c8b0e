package app.stats

import json.JsonField

/**
 * The Kotlin property is named videoIn, but it is serialized under the key "audioIn".
 */
data class StatsAudioDeviceInfo(
	@JsonField("audioIn")
	val videoIn: String = "Android mic"
)
