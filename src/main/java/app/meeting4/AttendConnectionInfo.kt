package app.meeting4

import com.google.gson.annotations.SerializedName as b_2

/**
 * Every server address may be absent, so callers must handle null for each endpoint.
 */
internal data class AttendConnectionInfo(
    @b_2("webServerAddress") val webServerAddress: String?,
    @b_2("mediaServerAddress") val mediaServerAddress: String?,
    @b_2("screenSharingServerAddress") val screenSharingServerAddress: String?,
    @b_2("webRTCGatewayServer") val webRTCGatewayServer: String?
)
