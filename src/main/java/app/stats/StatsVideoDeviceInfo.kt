package app.stats

import com.google.gson.annotations.SerializedName as JsonField

/**
 * Serialized as "videoIn", and the default applies whenever no device name is passed in.
 */
data class StatsVideoDeviceInfo(
	@JsonField("videoIn")
	val videoIn: String = "Android cam"
)
