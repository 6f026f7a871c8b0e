package app.meeting.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * The denoise value is a nullable string, so an absent key leaves it null and no level is parsed.
 */
data class DenoiseLevel(
    @b_2("denoiseValue") val denoiseValue: String?
)
