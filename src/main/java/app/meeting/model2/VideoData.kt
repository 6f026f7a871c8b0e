/*
 * Immutable video state for one attendee, incoming or outgoing: identity, avatar, optional feed id
 * and ForwardingVideoSink, connection and camera flags, and a ConnectionState; frameSize and
 * isFrontFacing may be null.
 */
package app.meeting.model2

import android.util.Size
import app.janus.model.ConnectionState
import app.webrtc.ForwardingVideoSink

data class VideoData(
    val attendeeId: Long,
    val attendeeName: String,
    val avatarUrl: String,
    val videoFeedId: Long?,
    val isOutgoing: Boolean,
    val videoSink: ForwardingVideoSink?,
    val isConnected: Boolean,
    val isCameraSwitching: Boolean,
    val isEnabled: Boolean,
    val state: ConnectionState,
    val frameSize: Size?,
    val isFrontFacing: Boolean?
)
