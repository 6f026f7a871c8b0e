package app.meeting.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * requester and action have no defaults and must be present; attendee may be absent.
 */
data class MuteState constructor(
    @b_2("requester")
    var requester: Requester,
    @b_2("updatedAttendee")
    var attendee: UpdatedAttendee? = null,
    @b_2("action")
    var action: String
) {
    /**
     * isPhoneUser is false when the field is absent.
     */
    data class UpdatedAttendee constructor(
        @b_2("id")
        var id: String,
        @b_2("name")
        var name: String,
        @b_2("isPhoneUser")
        var isPhoneUser: Boolean = false
    )

    /**
     * id and name are both optional.
     */
    data class Requester constructor(
        @b_2("id")
        var id: String? = null,
        @b_2("name")
        var name: String? = null
    )
}
