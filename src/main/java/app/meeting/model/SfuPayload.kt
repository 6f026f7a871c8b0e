/*
 * Gson-mapped SFU settings for a meeting: an enabled flag defaulting to false, the required video
 * room pin, and an optional codec name and crypto key salt. videoCodec maps to the lowercase JSON
 * key "videocodec".
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

data class SfuPayload(
        @SerializedName("sfuEnabled") var sfuEnabled: Boolean = false,
        @SerializedName("videoRoomPin") var videoRoomPin: String,
        @SerializedName("videocodec") var videoCodec: String? = null,
        @SerializedName("meetingCryptoKeySalt") var meetingCryptoKeySalt: String? = null,
) {

    override fun toString(): String {
        return "SfuPayload(isEnabled=$sfuEnabled, videoPin=$videoRoomPin, videoCodec=$videoCodec, meetingCryptoKeySalt=$meetingCryptoKeySalt)"
    }
}
