package app.meeting.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * All fields are var, so a parsed instance can be edited in place; the two IDs are Long and the
 * phone numbers and PINs may be absent.
 */
@Suppress("KDocMissingDocumentation")
data class PhoneInfo (
    @b_2("sipURI") var sipURI: String,
    @b_2("server") var server: String,
    @b_2("conferenceUUID") var conferenceUUID: Long,
    @b_2("phoneConferenceUserID") var phoneConferenceUserID: Long,
    @b_2("phoneNumberFree") var phoneNumberFree: String?,
    @b_2("phoneNumberToll") var phoneNumberToll: String?,
    @b_2("presenterPIN") var presenterPIN: String?,
    @b_2("attendeePIN") var attendeePIN: String?
)
