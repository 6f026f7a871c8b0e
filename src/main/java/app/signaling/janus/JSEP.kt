/*
 * Gson form of a WebRTC session description. The secondary constructor lowercases the type name,
 * so OFFER becomes "offer".
 */
package app.signaling.janus

import com.google.gson.annotations.SerializedName
import org.webrtc.SessionDescription

data class JSEP(
        @SerializedName("type") val type: String,
        @SerializedName("sdp") val sdp: String,
) {
    constructor(sdp: SessionDescription) : this(sdp.type.toString().lowercase(), sdp.description)
}
