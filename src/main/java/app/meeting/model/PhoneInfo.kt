/*
 * Mutable Gson model of phone dial-in details: a SIP URI and server, numeric conference and user
 * ids, and optional toll-free and toll numbers with presenter and attendee PINs.
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

@Suppress("KDocMissingDocumentation")
data class PhoneInfo (
    @SerializedName("sipURI") var sipURI: String,
    @SerializedName("server") var server: String,
    @SerializedName("conferenceUUID") var conferenceUUID: Long,
    @SerializedName("phoneConferenceUserID") var phoneConferenceUserID: Long,
    @SerializedName("phoneNumberFree") var phoneNumberFree: String?,
    @SerializedName("phoneNumberToll") var phoneNumberToll: String?,
    @SerializedName("presenterPIN") var presenterPIN: String?,
    @SerializedName("attendeePIN") var attendeePIN: String?
)
