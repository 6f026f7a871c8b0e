package app.meeting4

import com.google.gson.annotations.SerializedName as JsonField

/**
 * POJO of user feature list
 */
data class UserFeatureList(
    @JsonField("calendarIntegration")
    val calendarIntegration: String?
)
