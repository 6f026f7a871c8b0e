package net.evvotec.anymeeting.ui.features.meeting.video.view

import app.meeting.video2.VideoData
import org.webrtc.EglBase
import org.webrtc.RendererCommon

/** A view that renders one video stream: VideoViewImpl. */
interface VideoRenderer {
    /** The EGL context the renderer is created with when a stream is bound. */
    fun setSharedContext(sharedContext: EglBase.Context?)

    fun bind(videoData: VideoData?, notifyState: Boolean)

    fun setScalingType(
        scalingTypeMatchOrientation: RendererCommon.ScalingType?,
        scalingTypeMismatchOrientation: RendererCommon.ScalingType?
    )

    fun release()
}
