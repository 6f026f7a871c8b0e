/*
 * Gson model nested in AttendantInfo, holding four nullable server addresses, each read from the
 * JSON key of the same name.
 */
package app.meeting4

import com.google.gson.annotations.SerializedName

internal data class AttendConnectionInfo(
    @SerializedName("webServerAddress") val webServerAddress: String?,
    @SerializedName("mediaServerAddress") val mediaServerAddress: String?,
    @SerializedName("screenSharingServerAddress") val screenSharingServerAddress: String?,
    @SerializedName("webRTCGatewayServer") val webRTCGatewayServer: String?
)
