package app.meeting4

import com.google.gson.annotations.SerializedName

/**
 * POJO of user feature list
 */
data class UserFeatureList(
    @SerializedName("calendarIntegration")
    val calendarIntegration: String?
)
