/*
 * Immutable description of one video tile: the participant, the video sink, and the connection and
 * camera state.
 */
package app.meeting.video2

import android.util.Size
import app.webrtc.ForwardingVideoSink

data class VideoData(
    val id: Long,
    val attendeeName: String,
    val avatarUrl: String,
    val isOutgoing: Boolean,
    val videoSync: ForwardingVideoSink?,
    val isConnected: Boolean,
    val isCameraSwitching: Boolean,
    val frameSize: Size?,
    val isFrontFacing: Boolean?
)
