package app.meeting4

import com.google.gson.annotations.SerializedName as b_2

/**
 * Most identity fields, token included, are non-null; loginId, location and connection info may be
 * missing.
 */
internal data class AttendantInfo(
    @b_2("meetingCode") val meetingCode: String,
    @b_2("attendantID") val attendantId: String,
    @b_2("attendantLoginID") val attendantLoginId: String?,
    @b_2("isPresenter") val isPresenter: Boolean,
    @b_2("attendantName") val attendantName: String,
    @b_2("attendantEmail") val attendantEmail: String,
    @b_2("attendantLocation") val attendantLocation: String?,
    @b_2("attendantType") val attendantType: String,
    @b_2("token") val token: String,
    @b_2("attendConnectionInfo") val attendConnectionInfo: AttendConnectionInfo?
)
