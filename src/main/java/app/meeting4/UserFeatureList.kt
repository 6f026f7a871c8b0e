package app.meeting4

import json.JsonField

/**
 * POJO of user feature list
 */
data class UserFeatureList(
    @JsonField("calendarIntegration")
    val calendarIntegration: String?
)
