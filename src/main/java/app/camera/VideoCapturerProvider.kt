/*
 * Starts and stops the outgoing video's camera capture and reports to listeners whether it is
 * capturing. attachSource always tears down the previous capture, then creates a capturer, a
 * capture-thread helper and a progress listener. Frames go from the capturer through a wrapping
 * observer into the source, whose video processor is the filter. The progress listener folds the
 * capturer's asynchronous start, error and disconnect callbacks into one outcome that the
 * suspended caller waits on. capturer and surfaceTextureHelper are the shared state that
 * stopCapture releases.
 */
package app.camera

import android.content.Context
import app.logging.LogManager
import app.rtc.model.VideoConfig
import app.video.filter.VideoFilterType
import app.video4.VideoPublishProcessor
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.coroutines.Continuation
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CapturerObserver
import org.webrtc.EglBase
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame
import org.webrtc.VideoSource

/**
 * Runs the camera of the outgoing video: captures the camera a publisher asks for into its video
 * source, through [filterManager] (no filter or blur), and tells the registered listeners whether
 * the camera is capturing. One camera captures at a time.
 */
class VideoCapturerProvider(
    private val appContext: Context,
    private val eglBaseContext: EglBase.Context,
) {
    private val logger = LogManager.createLogger("VideoCapturerProvider", "Outgoing video")
    /**
     * Built on first use, which is the first attachSource call.
     */
    private val enumerator by lazy { Camera2Enumerator(appContext) }
    /**
     * A set, so a listener registered twice is notified once. Copy-on-write iteration lets
     * listeners be added while a notification runs.
     */
    private val listeners = CopyOnWriteArraySet<CameraStateListener>()

    /** Filters the captured frames before they reach the video source. */
    val filterManager = VideoPublishProcessor(appContext)

    private var capturer: CameraVideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null

    fun registerListener(listener: CameraStateListener) {
        listeners.add(listener)
    }

    fun getCameraType(): VideoFilterType = filterManager.outputType

    /**
     * Captures [cameraId] into [source] at the size and frame rate of [config], after stopping any
     * running capture. Suspends until the camera has started or failed; returns whether it started.
     */
    suspend fun attachSource(source: VideoSource, cameraId: String, config: VideoConfig): Boolean {
        // Stopping first keeps one capture at a time. If a capture was running, listeners hear
        // false before the new start.
        stopCapture()
        // An unknown id returns here with nothing created, though any previous capture has already
        // been stopped.
        if (cameraId !in enumerator.deviceNames) {
            logger.warn("attachSource: no camera $cameraId")
            return false
        }
        logger.info("attachSource: camera $cameraId, ${config.width}x${config.height}@${config.maxFrameRate}")
        val progress = CameraProgressListener()
        val helper = SurfaceTextureHelper.create("CameraCapture", eglBaseContext)
        val newCapturer = enumerator.createCapturer(cameraId, progress)
        // The processor runs on the helper's capture-thread handler, and the source routes every
        // frame through it.
        filterManager.handler = helper.handler
        source.setVideoProcessor(filterManager)
        // The wrapper forwards every report to the source and also tells the progress listener
        // when capture starts.
        newCapturer.initialize(helper, appContext, ProgressObserver(source.capturerObserver, progress))
        // Stored before startCapture so that stopCapture can release them if the start fails.
        surfaceTextureHelper = helper
        capturer = newCapturer

        // A RuntimeException from startCapture is logged and recorded as started = false instead
        // of propagating.
        val started = try {
            newCapturer.startCapture(config.width, config.height, config.maxFrameRate)
            true
        } catch (e: RuntimeException) {
            logger.error("attachSource: start failed", e)
            false
        }
        // A CameraException while waiting releases the capture through stopCapture and yields
        // false. An onCameraError during opening, for example, leads here.
        return try {
            progress.waitForProgressFinish(started)
            true
        } catch (e: CameraException) {
            logger.warn("attachSource: ${e.message}")
            stopCapture()
            false
        }
    }

    fun stopCapture() {
        // Clearing capturer before stopping makes a repeated call return at once, and with nothing
        // running no listener is notified.
        val running = capturer ?: return
        capturer = null
        try {
            // An interruption is logged, and disposal still goes ahead.
            running.stopCapture()
        } catch (e: InterruptedException) {
            logger.warn("stopCapture interrupted", e)
        }
        running.dispose()
        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null
        notifyCameraActive(false)
    }

    private fun notifyCameraActive(on: Boolean) {
        listeners.forEach { it.setCameraActive(on) }
    }

    class CameraException(message: String) : Exception(message)

    /**
     * Progress of one camera start: pending from its creation until the capturer reports
     * that it started or the camera fails. [result] is the outcome once nothing is pending.
     */
    inner class CameraProgressListener : CameraVideoCapturer.CameraEventsHandler {
        /**
         * Starts true, so a continuation attached before any callback waits.
         */
        private var pending = true
        private var continuation: Continuation<Unit>? = null

        var result: Result<Unit> = Result.success(Unit)
            private set

        @Synchronized
        fun hasPending(): Boolean = pending

        /** Records the outcome of a step of the start; a failed step ends the start. */
        fun notifyProgress(successful: Boolean) {
            // A true argument changes nothing; only a failure ends the start.
            if (!successful) finish(Result.failure(CameraException("Camera start failed")))
        }

        /** [continuation] is resumed with [result] when the start is no longer pending. */
        @Synchronized
        fun attach(continuation: Continuation<Unit>) {
            // Holds a single continuation, so a later attach while pending replaces the earlier
            // one. After finish, attach resumes at once with the stored result.
            if (pending) this.continuation = continuation else continuation.resumeWith(result)
        }

        internal fun onStarted(success: Boolean) {
            // Listeners hear true only on success, and only after the waiting coroutine has been
            // released.
            finish(if (success) Result.success(Unit) else Result.failure(CameraException("Camera did not start")))
            if (success) notifyCameraActive(true)
        }

        private fun finish(outcome: Result<Unit>) {
            // The state change and the hand-off of the continuation happen under the lock.
            // Clearing the continuation ensures it is resumed once, and the resume runs outside
            // the lock.
            val waiting = synchronized(this) {
                pending = false
                result = outcome
                continuation.also { continuation = null }
            }
            waiting?.resumeWith(outcome)
        }

        @Synchronized
        override fun onCameraOpening(cameraName: String) {
            // A reopening camera makes the start pending again, so a later attach waits for a new
            // outcome.
            pending = true
        }

        override fun onCameraError(errorDescription: String) {
            // After a successful start this still overwrites result with a failure, but no one is
            // resumed because the continuation was already taken.
            finish(Result.failure(CameraException("Camera error: $errorDescription")))
            notifyCameraActive(false)
        }

        override fun onCameraDisconnected() {
            finish(Result.failure(CameraException("Camera disconnected")))
            notifyCameraActive(false)
        }

        /**
         * Closing leaves the outcome unchanged and only reports the camera off.
         */
        override fun onCameraClosed() {
            notifyCameraActive(false)
        }
    }

    /** Passes the capturer's reports on to the source and ends the start when capturing begins. */
    private class ProgressObserver(
        private val target: CapturerObserver,
        private val progress: CameraProgressListener,
    ) : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) {
            // The source is told first; then the progress listener ends the start.
            target.onCapturerStarted(success)
            progress.onStarted(success)
        }

        override fun onCapturerStopped() = target.onCapturerStopped()

        /**
         * Frames pass through unchanged, because filtering happens in the source's processor.
         */
        override fun onFrameCaptured(frame: VideoFrame) = target.onFrameCaptured(frame)
    }
}
