/*
 * Gson model for one meeting attendant. Keys spelled with "ID" map to properties spelled "Id", and
 * the server addresses are nested as an AttendConnectionInfo.
 */
package app.meeting4

import com.google.gson.annotations.SerializedName

/**
 * Only the login ID, location and connection info are declared nullable. Gson fills fields by
 * reflection, however, so a key missing from the JSON can still leave a non-nullable String
 * property null.
 */
internal data class AttendantInfo(
    @SerializedName("meetingCode") val meetingCode: String,
    @SerializedName("attendantID") val attendantId: String,
    @SerializedName("attendantLoginID") val attendantLoginId: String?,
    @SerializedName("isPresenter") val isPresenter: Boolean,
    @SerializedName("attendantName") val attendantName: String,
    @SerializedName("attendantEmail") val attendantEmail: String,
    @SerializedName("attendantLocation") val attendantLocation: String?,
    @SerializedName("attendantType") val attendantType: String,
    @SerializedName("token") val token: String,
    @SerializedName("attendConnectionInfo") val attendConnectionInfo: AttendConnectionInfo?
)
