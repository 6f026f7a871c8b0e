package app.meeting.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * The property is attendantID but the wire key is "attendantId"; renaming the property does not
 * change the JSON.
 */
data class AttendantId (
    @b_2("attendantId") val attendantID: String
)
