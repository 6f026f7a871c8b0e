package app.meeting.model

import com.google.gson.annotations.SerializedName

/**
 * Mutable Gson model of three optional feature settings; each is a string that stays null unless
 * it is set or present in the JSON.
 */
data class FeatureList (
    @SerializedName("recording") var recording: String? = null,
    @SerializedName("notes") var notes: String? = null,
    @SerializedName("denoise") var denoise: String? = null
)
