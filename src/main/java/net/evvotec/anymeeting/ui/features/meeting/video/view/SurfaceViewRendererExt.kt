/*
 * A SurfaceView that passes incoming video frames to a SurfaceEglRenderer and sizes itself and its
 * surface buffer to match the frame's aspect ratio. Frames go straight from onFrame to
 * eglRenderer. The renderer reports resolution changes back through onFrameResolutionChanged,
 * which stores the rotated frame size on the main thread. Storing that size then drives
 * updateSurfaceSize and a new measure and layout pass, where layoutMeasure chooses the view size.
 * initRenderer must run before frames can be drawn, and release frees the renderer. The frame size
 * is saved together with the orientation, so a restore in the other orientation swaps width and
 * height.
 */
package net.evvotec.anymeeting.ui.features.meeting.video.view

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.util.Size
import android.view.SurfaceHolder
import android.view.SurfaceView
import app.logging.LogManager
import org.webrtc.EglBase
import org.webrtc.GlRectDrawer
import org.webrtc.RendererCommon
import org.webrtc.SurfaceEglRenderer
import org.webrtc.ThreadUtils
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * [SurfaceView] that renders video frames through a [SurfaceEglRenderer]
 * and keeps the frame aspect ratio across saved and restored states.
 */
open class SurfaceViewRendererExt(
    context: Context?, attrs: AttributeSet?
) : SurfaceView(context, attrs),
    SurfaceHolder.Callback,
    VideoSink,
    RendererCommon.RendererEvents {
    private val logger = LogManager.createLogger("SurfaceViewRendererExt", "UI")

    /**
     * Holds the resource entry name of the view's id, which prefixes log lines and names the
     * renderer; if the id has no entry, the lookup throws and an empty name is used instead.
     */
    private val resourceName: String = try {
        resources.getResourceEntryName(id)
    } catch (e: Resources.NotFoundException) {
        ""
    }

    /**
     * It is added as a second holder callback in init, so it gets the same surface lifecycle
     * events as this view.
     */
    private val eglRenderer = SurfaceEglRenderer(resourceName)

    // Callback for reporting renderer events.
    private var eventListener: RendererCommon.RendererEvents? = null

    private val layoutMeasure = RendererCommon.VideoLayoutMeasure()
    /**
     * Frame size after rotation; it stays 0 until a resolution is reported or applyDefaultSize
     * runs, and a zero disables fixed sizing.
     */
    private var frameWidth = 0
    private var frameHeight = 0
    private var fixedSizeEnabled = false
    /**
     * Last size passed to setFixedSize; 0x0 means the surface follows the layout size.
     */
    private var surfaceWidth = 0
    private var surfaceHeight = 0
    private val isLandscape: Boolean
        get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    init {
        // This view is registered before eglRenderer, so its own surface handling runs first.
        holder.addCallback(this)
        holder.addCallback(eglRenderer)
    }

    private fun logMessage(message: String) {
        logger.debug("$resourceName: $message")
    }

    /**
     * With fixed sizing on and both frame and view sized, crops the frame to the view's aspect
     * ratio, caps the result at the view size and fixes the buffer to it. Example: a 1000x500 view
     * (ratio 2.0) and a 640x480 frame (ratio 1.33) take the else branch, giving 640x(640/2) =
     * 640x320, which is below the view size, so the buffer becomes 640x320. In every other case
     * the surface follows the layout.
     */
    private fun updateSurfaceSize() {
        ThreadUtils.checkIsOnMainThread()
        if (fixedSizeEnabled && frameWidth != 0 && frameHeight != 0 && width != 0 && height != 0) {
            val layoutAspectRatio = width / height.toFloat()
            val frameAspectRatio = frameWidth / frameHeight.toFloat()
            val drawnFrameWidth: Int
            val drawnFrameHeight: Int
            // A frame wider than the layout keeps its full height and has its width cropped. For
            // example, a 1920x1080 frame in a 500x500 view gives 1080x1080, which is then capped
            // to 500x500.
            if (frameAspectRatio > layoutAspectRatio) {
                drawnFrameWidth = (frameHeight.toFloat() * layoutAspectRatio).toInt()
                drawnFrameHeight = frameHeight
            } else {
                drawnFrameWidth = frameWidth
                drawnFrameHeight = (frameWidth.toFloat() / layoutAspectRatio).toInt()
            }
            // Aspect ratio of the drawn frame and the view is the same.
            val width = Math.min(this.width, drawnFrameWidth)
            val height = Math.min(this.height, drawnFrameHeight)
            logMessage(
                "updateSurfaceSize fixed. Layout size: " + this.height + 'x' + this.width
                        + ", frame size: " + frameWidth + 'x' + frameHeight
                        + ", requested surface size: " + height + 'x' + width
                        + ", old surface size: " + surfaceWidth + 'x' + surfaceHeight
            )
            // setFixedSize is called only when the size actually changes.
            if (width != surfaceWidth || height != surfaceHeight) {
                surfaceWidth = width
                surfaceHeight = height
                holder.setFixedSize(width, height)
                return
            }
            return
        }
        // Clearing the stored size means the next fixed-size update always differs and is applied.
        surfaceHeight = 0
        surfaceWidth = surfaceHeight
        holder.setSizeFromLayout()
    }

    /**
     * The first type applies when frame and layout orientation match and the second when they
     * differ; requestLayout makes onMeasure use them.
     */
    fun setScalingType(
        scalingTypeMatchOrientation: RendererCommon.ScalingType?,
        scalingTypeMismatchOrientation: RendererCommon.ScalingType?
    ) {
        ThreadUtils.checkIsOnMainThread()
        layoutMeasure.setScalingType(scalingTypeMatchOrientation, scalingTypeMismatchOrientation)
        requestLayout()
    }

    fun clearImage() = eglRenderer.clearImage()

    /**
     * The view passes itself as the renderer's event target, so first-frame and resolution events
     * reach this class before they are forwarded to events.
     */
    open fun initRenderer(
        sharedContext: EglBase.Context?,
        events: RendererCommon.RendererEvents?
    ) {
        ThreadUtils.checkIsOnMainThread()
        eventListener = events
        this.eglRenderer.init(
            sharedContext,
            this,
            EglBase.CONFIG_PLAIN,
            GlRectDrawer()
        )
    }

    /**
     * Applies the new setting at once instead of waiting for the next layout.
     */
    fun setFixedSizeEnabled(fixedSizeEnabled: Boolean) {
        ThreadUtils.checkIsOnMainThread()
        this.fixedSizeEnabled = fixedSizeEnabled
        updateSurfaceSize()
    }

    /**
     * Fills in a size only while the real one is unknown, so a reported resolution always wins.
     * With a null frameSize the default is 16x9, which becomes 9x16 in portrait.
     */
    fun applyDefaultSize(frameSize: Size?) {
        if (frameHeight == 0 || frameWidth == 0) {
            frameWidth = frameSize?.width ?: 16
            frameHeight = frameSize?.height ?: 9

            if (!isLandscape) {
                val temp = frameWidth
                frameWidth = frameHeight
                frameHeight = temp
            }
        }
    }

    fun setMirror(mirror: Boolean) {
        this.eglRenderer.setMirror(mirror)
    }

    /**
     * Passes the event on to the listener given to initRenderer.
     */
    override fun onFirstFrameRendered() {
        eventListener?.onFirstFrameRendered()
    }

    override fun onFrameResolutionChanged(
        videoWidth: Int, videoHeight: Int, rotation: Int
    ) {
        eventListener?.onFrameResolutionChanged(videoWidth, videoHeight, rotation)
        // At 90 or 270 degrees, width and height swap; for example, 640x480 at rotation 90 is
        // stored as 480x640.
        val rotatedFrameWidth = if (rotation == 0 || rotation == 180) videoWidth else videoHeight
        val rotatedFrameHeight = if (rotation == 0 || rotation == 180) videoHeight else videoWidth
        val runnable = Runnable {
            frameWidth = rotatedFrameWidth
            frameHeight = rotatedFrameHeight
            updateSurfaceSize()
            requestLayout()
        }
        // The callback can arrive off the main thread, while updateSurfaceSize checks for the main
        // thread and layout calls need it, so the update is posted in that case.
        if (Thread.currentThread() === Looper.getMainLooper().thread) {
            runnable.run()
        } else {
            post(runnable)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        ThreadUtils.checkIsOnMainThread()
        // The renderer crops frames to this ratio so they fill the view's shape.
        eglRenderer.setLayoutAspectRatio((right - left) / (bottom - top).toFloat())
        updateSurfaceSize()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        ThreadUtils.checkIsOnMainThread()
        // layoutMeasure combines the measure specs, the frame size and the current scaling type to
        // produce the view size.
        val size = layoutMeasure.measure(widthMeasureSpec, heightMeasureSpec, frameWidth, frameHeight)
        this.setMeasuredDimension(size.x, size.y)
        logMessage("onMeasure(). New size: " + size.x + 'x' + size.y)
    }

    /**
     * Forwards every frame unchanged; drawing happens on the renderer's own thread.
     */
    override fun onFrame(frame: VideoFrame) = eglRenderer.onFrame(frame)

    /**
     * A new surface has no fixed size yet, so the stored size is reset to force updateSurfaceSize
     * to call setFixedSize again, even if the dimensions have not changed.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        ThreadUtils.checkIsOnMainThread()
        surfaceHeight = 0
        surfaceWidth = surfaceHeight
        updateSurfaceSize()
    }

    /**
     * Nothing is needed here, since eglRenderer receives this event through its own holder
     * callback.
     */
    override fun surfaceChanged(
        holder: SurfaceHolder, format: Int, width: Int, height: Int
    ) {
    }

    /**
     * Surface teardown is left to eglRenderer, which is registered on the same holder.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
    }

    /**
     * Saved state for this view.
     */
    class SavedState : BaseSavedState {
        /**
         * Records the orientation at save time, so a restore can decide whether to swap the frame
         * dimensions.
         */
        var landscape = false
        var frameWidth = 0
        var frameHeight = 0

        constructor(superState: Parcelable) : super(superState)
        /**
         * Fields are read in the order writeToParcel writes them (flag, height, width); changing
         * one order requires changing the other.
         */
        constructor(src: Parcel) : super(src) {
            landscape = src.readInt() != 0
            frameHeight = src.readInt()
            frameWidth = src.readInt()
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            dest.writeInt(if (landscape) 1 else 0)
            dest.writeInt(frameHeight)
            dest.writeInt(frameWidth)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                // Used by the Parcelable framework to rebuild the state from a parcel.
                override fun createFromParcel(`in`: Parcel): SavedState {
                    return SavedState(`in`)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    // onSaveInstanceState and onRestoreInstanceState is overridden to save/restore
    // the aspect ratio of video.
    protected override fun onSaveInstanceState(): Parcelable? {
        // If the superclass returns no state, nothing is saved and the frame size is lost.
        val state: SavedState? = super.onSaveInstanceState()?.let { SavedState(it) }
        state?.landscape = isLandscape
        state?.frameWidth = frameWidth
        state?.frameHeight = frameHeight
        return state
    }

    protected override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is SavedState) {
            val savedState = state
            super.onRestoreInstanceState(savedState.superState)
            // A different orientation swaps the dimensions; for example, 1280x720 saved in
            // landscape is restored in portrait as 720x1280.
            if (savedState.landscape == isLandscape) {
                frameWidth = savedState.frameWidth
                frameHeight = savedState.frameHeight
            } else {
                frameWidth = savedState.frameHeight
                frameHeight = savedState.frameWidth
            }
            return
        }
        // Any other state type goes to the superclass unchanged.
        super.onRestoreInstanceState(state)
    }

    /**
     * Open so subclasses can guard against repeated release.
     */
    open fun release() = this.eglRenderer.release()
}
