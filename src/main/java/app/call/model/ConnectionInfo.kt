package app.call.model

import android.util.Size
import app.janus.model.ConnectionState
import app.video.filter.VideoFilterType
import app.webrtc.ForwardingVideoSink
import org.webrtc.RtpReceiver

/**
 * What a peer connection reports of itself to the screens: whose video it carries, its sink and
 * state. The publisher fills the outgoing-video part (size, filter, camera), a subscriber the
 * incoming part (speaking, receivers).
 */
data class ConnectionInfo(
    val attendeeId: Long,
    val id: Long?,
    val isVideoOut: Boolean = false,
    val sink: ForwardingVideoSink,
    val state: ConnectionState,
    val isReceiving: Boolean,
    val isVideoEnabled: Boolean,
    val size: Size? = null,
    val filterType: VideoFilterType? = null,
    val isCameraOn: Boolean = false,
    val isSpeaking: Boolean = false,
    val audioReceiver: RtpReceiver? = null,
    val videoReceiver: RtpReceiver? = null,
    val isAudioSupported: Boolean = false,
)
