package app.signaling.janus

import com.google.gson.annotations.SerializedName as JsonField
import org.webrtc.SessionDescription

data class JSEP(
        @JsonField("type") val type: String,
        @JsonField("sdp") val sdp: String,
) {
    /**
     * Maps a WebRTC description to JSEP form, lowercasing the type name, so OFFER becomes "offer".
     */
    constructor(sdp: SessionDescription) : this(sdp.type.toString().lowercase(), sdp.description)
}
