/*
 * Names the video input device, written under "videoIn", and defaults to "Android cam" when no
 * value is passed.
 */
package app.stats

import com.google.gson.annotations.SerializedName

data class StatsVideoDeviceInfo(
	@SerializedName("videoIn")
	val videoIn: String = "Android cam"
)
