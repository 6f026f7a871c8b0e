package app.video4

import android.content.Context
import android.os.Handler
import blur.BlurProcessor
import app.video.filter.VideoFilterType
import app.logging.LogManager
import segmentation.PortraitSegmenter
import org.webrtc.VideoFrame
import org.webrtc.VideoProcessor
import org.webrtc.VideoSink

/**
 * Local video frame processor for outgoing streams to publish. Currently used for segmentation
 */
class VideoPublishProcessor(appContext: Context) : VideoProcessor {
    private val logger = LogManager.createLogger("VideoPublishProcessor", "Outgoing video")
    private val context = appContext
    private var worker: PortraitSegmenter? = null
    private var filter: BlurProcessor? = null
    private var sink: VideoSink? = null

    // where to post on
    var handler: Handler? = null

    // the filter
    var outputType: VideoFilterType = VideoFilterType.NONE

    /**
     * Builds the segmenter and blur processor here, but stores them only on the handler's thread,
     * queued in order with the release posted by onCapturerStopped. With no handler set, nothing
     * is stored.
     */
    override fun onCapturerStarted(success: Boolean) {
        // New instances are stored only when one is missing, and then both are replaced together;
        // otherwise the ones built here are released.
        val s = PortraitSegmenter(context, 3, true)
        val f = BlurProcessor(context)
        handler?.post {
            if (filter == null || worker == null) {
                setWorkerAndFilter(this, s, f)
            } else {
                s.release()
                f.release()
            }
        }
    }

    override fun onCapturerStopped() {
        handler?.post { releaseWorkerAndFilter(this) }
    }

    override fun onFrameCaptured(frame: VideoFrame) {
        // Frames also pass through unchanged before the posted setWorkerAndFilter has run, and
        // after a release.
        if (outputType == VideoFilterType.NONE || filter == null) {
            // no need for filtering, just pass through
            sink?.onFrame(frame)
        } else {
            // we need segmentation and blurring
            val segmentation = worker?.segment(frame)
            val outputFrame = filter?.blurFrame(frame, segmentation, handler)
            // Falls back to the captured frame when blurFrame returns null.
            sink?.onFrame(outputFrame ?: frame)
            // Only the frame made by blurFrame is released here, after the sink has had it. The
            // captured frame is never released by this method.
            outputFrame?.release()
        }
    }

    override fun setSink(sink: VideoSink?) {
        this.sink = sink
    }

    companion object {
        fun setWorkerAndFilter(
            processor: VideoPublishProcessor,
            worker: PortraitSegmenter,
            filter: BlurProcessor
        ) {
            processor.worker = worker
            processor.filter = filter
        }

        fun releaseWorkerAndFilter(processor: VideoPublishProcessor) {
            // Each field is cleared before its release(), so the processor stops referring to a
            // released instance. A second call finds null and does nothing.
            processor.filter?.also {
                processor.filter = null
                it.release()
            }
            processor.worker?.also {
                processor.worker = null
                it.release()
            }
        }
    }
}
