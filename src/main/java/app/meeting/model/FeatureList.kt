package app.meeting.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * Each feature is a nullable string defaulting to null, so FeatureList() holds no features set.
 */
data class FeatureList (
    @b_2("recording") var recording: String? = null,
    @b_2("notes") var notes: String? = null,
    @b_2("denoise") var denoise: String? = null
)
