/*
 * A video view that attaches itself as the target of the ForwardingVideoSink carried by VideoData
 * and ties EGL setup and teardown to binding and window attachment. The initialized flag keeps
 * initRenderer and release paired, so neither runs twice in a row. setSharedContext should be
 * called before the first bind or attach, because initialize reads the context at that point.
 */
package net.evvotec.anymeeting.ui.features.meeting.video.view

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import app.logging.LogManager
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import com.necam.mobilemeetings.R
import app.tasks.ActivityStateRunnable
import app.meeting.video2.VideoData
import app.webrtc.ForwardingVideoSink

class VideoViewImpl(
    context: Context, attrs: AttributeSet?
) : SurfaceViewRendererExt(context, attrs), VideoRenderer {
    private val logger = LogManager.createLogger("VideoViewImpl", "UI")
    private var videoSink: ForwardingVideoSink? = null
    private var sharedContext: EglBase.Context? = null
    private var initialized = false

    init {
        if (attrs != null) {
            // Attribute 0 is read as an ordinal into ScalingType (default 1) and used for both
            // orientations; attribute 1 enables fixed surface sizing (default true).
            val array = context.obtainStyledAttributes(attrs, R.styleable.VideoViewImpl)
            array?.let {
                val scalingType = RendererCommon.ScalingType.values()[it.getInt(0, 1)]
                setScalingType(scalingTypeMatchOrientation = scalingType, scalingTypeMismatchOrientation = scalingType)
                setFixedSizeEnabled(it.getBoolean(1, true))
                it.recycle()
            }
        }
    }

    private fun initialize() {
        // Guards against initialising the renderer twice.
        if (!initialized) {
            initialized = true
            initRenderer(sharedContext, null)
            logger.info("Initialised videoView $this")
        }
    }

    override fun setSharedContext(sharedContext: EglBase.Context?) {
        this.sharedContext = sharedContext
    }

    override fun bind(videoData: VideoData?, notifyState: Boolean) {
        // Data without a sink releases the renderer; otherwise the renderer is set up before the
        // sink starts delivering frames.
        if (videoData?.videoSync == null) release() else initialize()
        videoData?.videoSync?.let { newSink ->
            if (newSink.target == this) return
            // The previous sink is detached only if it still points here, so a sink since handed
            // to another view keeps its target.
            if (videoSink?.target == this) videoSink?.target = null
            videoSink = newSink
            newSink.target = this
            // Only takes effect while no frame size is known yet.
            applyDefaultSize(frameSize = videoData.frameSize)
            if (notifyState) post(ActivityStateRunnable(this))
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Re-initialises after reattachment only if this view is still its sink's target.
        if (videoSink?.target == this) initialize()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        val activity = context as? Activity
        // The renderer survives an activity configuration change; in every other case, including a
        // non-Activity context, it is released.
        if (activity == null || !activity.isChangingConfigurations) release()
    }

    override fun release() {
        // Ensures super.release runs at most once per initialisation.
        if (initialized) {
            initialized = false
            super.release()
            logger.info("Released videoView $this")
        }
    }

    companion object {
        const val DEFAULT_SCALE_TYPE = 0
    }
}
