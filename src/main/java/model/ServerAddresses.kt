/*
 * Up to four server endpoints for a meeting, each of which may be absent.
 */
package model

data class ServerAddresses(
    val webServerAddress: String?,
    val mediaServerAddress: String?,
    val screenSharingServerAddress: String?,
    val webRTCGatewayServer: String?
) {
    /**
     * Prints all four fields, with absent ones as the text null, under the label
     * AttendConnectionInfo.
     */
    override fun toString(): String =
        "AttendConnectionInfo(webServerAddress=$webServerAddress, mediaServerAddress=$mediaServerAddress, " +
            "screenSharingServerAddress=$screenSharingServerAddress, webRTCGatewayServer=$webRTCGatewayServer)"
}
