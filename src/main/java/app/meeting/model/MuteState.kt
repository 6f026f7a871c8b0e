/*
 * Gson model of a mute action: who asked for it, which attendee it targets, and an action string.
 * The connection's listener compares the requester and attendee ids to skip self-mutes and always
 * forwards muteAll.
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

/**
 * attendee maps from the JSON key updatedAttendee and stays null when that key is absent.
 */
data class MuteState constructor(
    @SerializedName("requester")
    var requester: Requester,
    @SerializedName("updatedAttendee")
    var attendee: UpdatedAttendee? = null,
    @SerializedName("action")
    var action: String
) {
    data class UpdatedAttendee constructor(
        @SerializedName("id")
        var id: String,
        @SerializedName("name")
        var name: String,
        @SerializedName("isPhoneUser")
        var isPhoneUser: Boolean = false
    )

    data class Requester constructor(
        @SerializedName("id")
        var id: String? = null,
        @SerializedName("name")
        var name: String? = null
    )
}
