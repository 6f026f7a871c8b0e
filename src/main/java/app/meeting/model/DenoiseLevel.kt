package app.meeting.model

import com.google.gson.annotations.SerializedName

/**
 * Gson body holding one optional denoise value, kept as a string.
 */
data class DenoiseLevel(
    @SerializedName("denoiseValue") val denoiseValue: String?
)
