/*
 * Pans and zooms a target view and a drawing layer together in response to touches on a separate
 * overlay view. A single Matrix holds the state, and its scale and translation are copied onto
 * both views. Each touch goes first to the drawing view, with the point mapped into unzoomed
 * content coordinates. Only touches the drawing view does not handle reach the pinch and gesture
 * detectors, which drive drag, fling, pinch and double-tap zoom. Fling and zoom run as cancellable
 * runnables posted on the target view, and a mode value tracks the current interaction, with each
 * mode change re-reporting the right-edge state to the listener.
 */
package app.draw

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.OverScroller
import kotlin.math.min
import net.evvotec.anymeeting.ui.features.meeting.screensharein.view.DrawingView
import net.evvotec.anymeeting.ui.features.meeting.video.view.AnnotationListener

class ZoomController(
    private val overlayView: View,
    private val targetView: View,
    private val drawingView: DrawingView,
) {
    /**
     * Both views receive identical transforms, so strokes on the drawing layer stay aligned with
     * the target content.
     */
    private val views = listOf(targetView, drawingView)

    private val touchListener = TouchListener()
    private val scaleDetector = ScaleGestureDetector(overlayView.context, ScaleListener())
    private val gestureDetector = GestureDetector(overlayView.context, GestureListener())

    /**
     * Starts disabled; setZoomListener both attaches the touch listener and moves to normal mode,
     * so no gesture handling happens before it is called.
     */
    private var mode = MODE_DISABLED
    private var animation: AnimationTask? = null
    private var zoomListener: AnnotationListener? = null
    /**
     * Last right-edge flag sent to the listener, compared in updateEdgeState to decide whether to
     * notify again.
     */
    private var atEdge = false

    /**
     * Converts overlay-local coordinates into the target view's parent coordinates; e.g. overlay
     * left 40 and target left 10 give 30, which is added to each touch x before mapping.
     */
    private val offsetX: Int get() = overlayView.left - targetView.left
    private val offsetY: Int get() = overlayView.top - targetView.top

    /**
     * Scratch buffer shared by every getValues/setValues call; its contents are only meaningful
     * right after a getValues, so each caller reads it immediately.
     */
    private val values = FloatArray(9)
    private val rect = RectF()
    /**
     * Zoom factor tracked beside the matrix so limits can be checked without decomposing it;
     * scaleBy keeps it within MIN_ZOOM..MAX_ZOOM.
     */
    private var scale = 1f
    private val matrix = Matrix()

    /**
     * Returns the zoom to 1 and pushes the matrix to both views; applyToViews then re-checks edge
     * state, which notifies the listener if content had been at the right edge.
     */
    fun reset() {
        scale = 1f
        matrix.setScale(scale, scale, 0f, 0f)
        matrix.setTranslate(0f, 0f)
        applyToViews(matrix)
    }

    /**
     * Each layout change of either view re-centres the content, since measured sizes feed every
     * limit calculation.
     */
    fun setZoomListener(listener: AnnotationListener) {
        zoomListener = listener
        if (mode != MODE_NORMAL) {
            updateEdgeState()
            mode = MODE_NORMAL
        }
        overlayView.setOnTouchListener(touchListener)
        views.forEach { v ->
            v.addOnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom -> onLayoutChange(view,
                    left,
                    top,
                    right,
                    bottom,
                    oldLeft,
                    oldTop,
                    oldRight,
                    oldBottom) }
        }
    }

    private fun onLayoutChange(v: View,
                               left: Int,
                               top: Int,
                               right: Int,
                               bottom: Int,
                               oldLeft: Int,
                               oldTop: Int,
                               oldRight: Int,
                               oldBottom: Int) {
        // Only a zoomed matrix is re-clamped and re-centred against the new size; at scale 1 the
        // matrix is left as it is.
        if (scale > 1f) {
            centerMatrix()
            applyToViews(matrix)
        }
    }

    /**
     * Nothing happens if the bundle or key is absent; scale is read from MSCALE_X because scaleBy
     * always applies equal X and Y factors.
     */
    fun restoreState(savedInstanceState: Bundle?) {
        savedInstanceState?.getFloatArray(KEY_MATRIX)?.let { v ->
            matrix.setValues(v)
            scale = v[Matrix.MSCALE_X]
            applyToViews(matrix)
        }
    }

    /**
     * Stores all nine matrix values under KEY_MATRIX for restoreState.
     */
    fun saveState(outState: Bundle) {
        matrix.getValues(values)
        outState.putFloatArray(KEY_MATRIX, values)
    }

    // USE ANY OVERLAY VIEW AS PARAMETER
    // SET TOUCH LISTENER ON THIS VIEW
    // APPLY CHANGES TO TARGET/DRAW VIEW

    private fun centerMatrix() {
        // Clamps first so no gap shows at an edge, then centres any axis whose scaled size is
        // below the overlay size; e.g. width 1000 at scale 0.8 gives 800, so MTRANS_X becomes 100.
        constrainTranslation()
        matrix.getValues(values)
        if (scaledWidth() < viewWidth()) {
            values[Matrix.MTRANS_X] = (viewWidth() - scaledWidth()) / 2
        }
        if (scaledHeight() < viewHeight()) {
            values[Matrix.MTRANS_Y] = (viewHeight() - scaledHeight()) / 2
        }
        matrix.setValues(values)
    }

    /**
     * Applies only the correction needed to bring the translation back inside its limits, leaving
     * the matrix untouched when it is already inside.
     */
    private fun constrainTranslation() {
        matrix.getValues(values)
        val x = values[Matrix.MTRANS_X]
        val y = values[Matrix.MTRANS_Y]
        val deltaX = clampDelta(x, viewWidth().toFloat(), scaledWidth())
        val deltaY = clampDelta(y, viewHeight().toFloat(), scaledHeight())
        if (deltaX != 0f || deltaY != 0f) {
            matrix.postTranslate(deltaX, deltaY)
        }
    }

    /**
     * Returns the offset to add, not the clamped value. When content fits, the allowed range is
     * 0..viewSize-scaleSize; when it is larger, viewSize-scaleSize..0, so no edge can be pulled
     * inward. Example: view 1000, scaled 2000, translation -1200 gives range -1000..0 and returns
     * 200.
     */
    private fun clampDelta(delta: Float, viewSize: Float, scaleSize: Float): Float {
        val minDelta: Float
        val maxDelta: Float
        if (scaleSize <= viewSize) {
            minDelta = 0f
            maxDelta = viewSize - scaleSize
        }
        else {
            minDelta = viewSize - scaleSize
            maxDelta = 0f
        }
        if (delta < minDelta) {
            return -delta + minDelta
        }
        if (delta > maxDelta) {
            return -delta + maxDelta
        }
        return 0f
    }

    /**
     * Every limit uses the overlay's measured size, not the size of the target or drawing view.
     */
    private fun viewWidth(): Int {
        return overlayView.measuredWidth
    }

    private fun viewHeight(): Int {
        return overlayView.measuredHeight
    }

    /**
     * Content size at the current zoom, taken as overlay size times scale.
     */
    private fun scaledWidth(): Float {
        return viewWidth() * scale
    }

    private fun scaledHeight(): Float {
        return viewHeight() * scale
    }

    /**
     * Cancels any running task before posting the new one, so two tasks never move the matrix at
     * once; the new task runs on the next animation frame.
     */
    private fun startAnimation(anim: AnimationTask) {
        animation?.cancel()
        animation = anim
        targetView.postOnAnimation(anim)
    }

    /**
     * The argument is a relative factor multiplied into the current zoom. If the product leaves
     * 1..3, the zoom is pinned to that limit and the factor is recomputed; e.g. at 2.5 with factor
     * 1.6, the product 4 is clamped to 3 and the applied factor becomes 1.2. Only the matrix
     * changes here, and callers push it to the views.
     */
    private fun scaleBy(scale: Double, focusX: Float, focusY: Float) {
        val oldScale = this.scale
        var newScale = scale.toFloat()
        this.scale *= newScale
        when {
            this.scale > MAX_ZOOM -> {
                this.scale = MAX_ZOOM
                newScale = MAX_ZOOM / oldScale
            }
            this.scale < MIN_ZOOM -> {
                this.scale = MIN_ZOOM
                newScale = MIN_ZOOM / oldScale
            }
        }
        matrix.postScale(newScale, newScale, focusX, focusY)
        centerMatrix()
    }

    /**
     * Edge state is recomputed only on a real transition, so setting the same mode again does not
     * notify the listener.
     */
    private fun setMode(mode: Int) {
        if (this.mode != mode) {
            updateEdgeState()
            this.mode = mode
        }
    }

    /**
     * Maps the overlay bounds through the matrix to see whether zoomed content extends past the
     * left or right edge. With several pointers both flags are forced true, and when unzoomed both
     * are false. Only the right flag is stored and sent; the listener is called when it differs
     * from atEdge or when the left flag is set.
     */
    private fun updateEdgeState() {
        var left: Boolean
        var right: Boolean
        if (touchListener.pointerCount > 1) {
            left = true
            right = true
        }
        else if (scale > 1f) {
            rect.set(overlayView.left.toFloat(), overlayView.top.toFloat(), overlayView.right.toFloat(), overlayView.bottom.toFloat())
            matrix.mapRect(rect)
            left = rect.left.toInt() < overlayView.left
            right = rect.right.toInt() > overlayView.right
        }
        else {
            left = false
            right = false
        }
        if (atEdge != right || left) {
            atEdge = right
            zoomListener?.onScaleChanged(false, atEdge)
        }
    }

    /**
     * Undoes translation and scale to reach unzoomed content coordinates; e.g. translation -500,
     * scale 2, width 1000: x 300 gives (300+500)*1000/2000 = 400.
     */
    private fun toContentPoint(x: Float, y: Float): PointF {
        // Get the current matrix values
        matrix.getValues(values)
        val mtransX = values[Matrix.MTRANS_X]
        val mtransY = values[Matrix.MTRANS_Y]

        // Calculate the X and Y coordinates on the drawing surface
        val contentX = (x - mtransX) * viewWidth() / scaledWidth()
        val contentY = (y - mtransY) * viewHeight() / scaledHeight()
        return PointF(contentX, contentY)
    }

    /**
     * Inverse of toContentPoint; e.g. content x 400, width 1000, scale 2, translation -500 gives
     * -500 + 0.4*2000 = 300.
     */
    private fun toViewPoint(pt: PointF): PointF {
        matrix.getValues(values)
        val xPercentage = pt.x / viewWidth()
        val yPercentage = pt.y / viewHeight()
        val viewDx = values[Matrix.MTRANS_X] + xPercentage * scaledWidth()
        val viewDy = values[Matrix.MTRANS_Y] + yPercentage * scaledHeight()
        return PointF(viewDx, viewDy)
    }

    /**
     * Pivots are set to the top-left so a view's scale matches a matrix scale about the origin,
     * with translation applied after; every push ends with an edge-state check.
     */
    private fun applyToViews(m: Matrix) {
        matrix.set(m)
        views.forEach { view ->
            m.getValues(values)
            view.pivotY = 0f
            view.pivotX = 0f
            view.scaleX = values[Matrix.MSCALE_X]
            view.scaleY = values[Matrix.MSCALE_Y]
            view.translationX = values[Matrix.MTRANS_X]
            view.translationY = values[Matrix.MTRANS_Y]
        }
        updateEdgeState()
    }

    /**
     * Stoppable frame task; startAnimation keeps the current one so a new gesture can cancel it.
     */
    private interface AnimationTask : Runnable {
        fun cancel()
    }

    /**
     * Scrolls the content with momentum after the user flings.
     */
    private inner class FlingAnimation constructor(context: Context, velocityX: Int, velocityY: Int) : AnimationTask {

        private val scroller: OverScroller
        /**
         * Previous scroller position; each frame applies only the difference, so translation
         * changed elsewhere in between is preserved.
         */
        private var lastX: Int
        private var lastY: Int

        /**
         * Building the task already switches to momentum mode. On an axis where content is larger
         * than the overlay, the fling range is viewSize-scaledSize..0, matching clampDelta;
         * otherwise min and max equal the start, so that axis stays put.
         */
        init {
            setMode(MODE_MOMENTUM)
            scroller = OverScroller(context)
            matrix.getValues(values)
            val startX = values[Matrix.MTRANS_X].toInt()
            val startY = values[Matrix.MTRANS_Y].toInt()
            val minX: Int
            val maxX: Int
            val minY: Int
            val maxY: Int

            if (scaledWidth() > viewWidth()) {
                minX = (viewWidth() - scaledWidth()).toInt()
                maxX = 0
            } else {
                maxX = startX
                minX = maxX
            }

            if (scaledHeight() > viewHeight()) {
                minY = (viewHeight() - scaledHeight()).toInt()
                maxY = 0
            } else {
                maxY = startY
                minY = maxY
            }

            scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY)
            lastX = startX
            lastY = startY
        }

        /**
         * Returns to normal mode and stops the scroller only while it is still moving.
         */
        override fun cancel() {
            if (!scroller.isFinished()) {
                setMode(MODE_NORMAL)
                scroller.forceFinished(true)
            }
        }

        /**
         * Each frame moves by the scroller's change since the last frame, clamps, pushes to the
         * views, and reposts until the scroller reports it has finished.
         */
        override fun run() {
            if (scroller.computeScrollOffset()) {
                val newX = scroller.getCurrX()
                val newY = scroller.getCurrY()
                val transX = (newX - lastX).toFloat()
                val transY = (newY - lastY).toFloat()
                lastX = newX
                lastY = newY
                matrix.postTranslate(transX, transY)
                constrainTranslation()
                applyToViews(matrix)
                targetView.postOnAnimation(this)
            }
        }
    }

    /**
     * Animates from the current zoom to destinationScale over ZOOM_DURATION ms while sliding the
     * focused content toward the overlay centre.
     */
    private inner class ZoomAnimation constructor(
        private val destinationScale: Float,
        focusX: Float,
        focusY: Float,
    ) : AnimationTask {

        private val interpolator: AccelerateDecelerateInterpolator
        private val startTime: Long
        private val startScale: Float
        private val startPoint: PointF
        private val endPoint: PointF
        private val center: PointF
        private var cancelled = false

        /**
         * The focus is converted to content coordinates so the same content point is tracked on
         * every frame. endPoint is where that point starts in view coordinates, and center is the
         * overlay centre shifted into target coordinates.
         */
        init {
            setMode(MODE_ANIMATING)
            interpolator = AccelerateDecelerateInterpolator()
            startTime = System.currentTimeMillis()
            startScale = scale
            startPoint = toContentPoint(focusX, focusY)
            endPoint = toViewPoint(startPoint)
            center = PointF(viewWidth() / 2f + offsetX, viewHeight() / 2f + offsetY)
        }

        /**
         * The cancelled flag makes repeated cancels harmless and stops later frames at the top of
         * run.
         */
        override fun cancel() {
            if (!cancelled) {
                setMode(MODE_NORMAL)
                cancelled = true
            }
        }

        override fun run() {
            if (cancelled) {
                return
            }
            // Elapsed fraction capped at 1; e.g. 250 ms of 500 gives 0.5, which the
            // accelerate-decelerate curve also maps to 0.5.
            var count = (System.currentTimeMillis() - startTime) / ZOOM_DURATION.toFloat()
            count = min(count, 1f)
            val interpolated = interpolator.getInterpolation(count)
            // This frame's target zoom divided by the current zoom gives the relative factor
            // scaleBy expects; e.g. start 1, destination 3 and interpolation 0.5 give 2, and at a
            // current scale of 1.5 the factor is about 1.333.
            val newScale = (interpolated.toDouble() * (destinationScale - startScale) + startScale) / scale

            scaleBy(newScale, startPoint.x, startPoint.y)

            // Move the focus point towards the view center
            val xCen = (center.x - endPoint.x) * interpolated + endPoint.x
            val yCen = (center.y - endPoint.y) * interpolated + endPoint.y
            // After scaling, translates by the gap between where the tracked point now lies and
            // its interpolated goal, so it travels from its start toward the centre.
            val after = toViewPoint(startPoint)
            matrix.postTranslate((xCen - after.x), yCen - after.y)
            centerMatrix()
            applyToViews(matrix)
            // Reposts until the interpolation reaches 1, then returns to normal mode.
            if (interpolated < 1f) {
                targetView.postOnAnimation(this)
            } else {
                setMode(MODE_NORMAL)
            }
        }
    }

    /**
     * Always consumes the event and pushes the matrix at the end, even when nothing changed, so
     * edge state is re-checked on every touch.
     */
    private inner class TouchListener : View.OnTouchListener {

        /**
         * Pointer count of the latest event, read by updateEdgeState to force both edge flags
         * during multi-touch.
         */
        var pointerCount = 0
            private set

        private val lastPoint = PointF()

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            pointerCount = event.pointerCount
            // Shifts the overlay-local touch into target coordinates, then into unzoomed content
            // coordinates, so drawing lands on the same content at any zoom.
            val contentPoint = toContentPoint(event.x + offsetX, event.y + offsetY)
            val x = contentPoint.x
            val y = contentPoint.y

            val handled = drawingView.handleTouch(event, x, y)

            if (!handled) {
                scaleDetector.onTouchEvent(event)
                gestureDetector.onTouchEvent(event)
            }

            val currentPoint = PointF(event.x, event.y)

            // Drag handling runs only outside scaling and animating modes; a down event cancels
            // any running task, including a fling, and starts a drag.
            if (mode == MODE_NORMAL || mode == MODE_DRAG || mode == MODE_MOMENTUM) {

                when (event.action) {
                    MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP -> {
                        if (mode == MODE_DRAG) {
                            setMode(MODE_NORMAL)
                        }
                    }

                    MotionEvent.ACTION_DOWN -> {
                        lastPoint.set(currentPoint)
                        animation?.cancel()
                        setMode(MODE_DRAG)
                    }

                    // Moves by the finger delta in overlay pixels. An axis whose content fits is
                    // locked, and constrainTranslation keeps the result inside its limits.
                    MotionEvent.ACTION_MOVE -> if (mode == MODE_DRAG && !handled) {
                        var deltaX = currentPoint.x - lastPoint.x
                        var deltaY = currentPoint.y - lastPoint.y
                        val scaleWidth = scaledWidth()
                        val scaleHeight = scaledHeight()
                        val viewWidth = viewWidth()
                        val viewHeight = viewHeight()
                        if (scaleWidth <= viewWidth) {
                            deltaX = 0f
                            deltaY = if (scaleHeight > viewHeight) deltaY else 0f
                        } else if (scaleHeight <= viewHeight) {
                            deltaY = 0f
                            deltaX = if (scaleWidth > viewWidth) deltaX else 0f
                        }
                        matrix.postTranslate(deltaX, deltaY)
                        constrainTranslation()
                        lastPoint.set(currentPoint.x, currentPoint.y)
                    }
                }
            }

            applyToViews(matrix)
            return true
        }
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * Single taps are forwarded as a click on the overlay view.
         */
        override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
            return overlayView.performClick()
        }

        // event when double tap occurs
        override fun onDoubleTap(event: MotionEvent): Boolean {
            if (mode == MODE_NORMAL) {
                val targetScale = if (scale > 1f) MIN_ZOOM else MAX_ZOOM
                startAnimation(ZoomAnimation(targetScale, event.x + offsetX, event.y + offsetY))
                return true
            }
            return false
        }

        /**
         * Starts momentum from the current translation; on axes whose content fits, the fling
         * range keeps them fixed.
         */
        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            val context = targetView.context
            startAnimation(FlingAnimation(context, velocityX.toInt(), velocityY.toInt()))
            return true
        }
    }

    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {

        /**
         * Entering scaling mode stops the touch listener's drag handling until the pinch ends.
         */
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            animation?.cancel()
            setMode(MODE_SCALING)
            return true
        }

        /**
         * Animates back into 1..3 only if scale is outside that range; scaleBy already clamps each
         * pinch step.
         */
        override fun onScaleEnd(detector: ScaleGestureDetector) {
            super.onScaleEnd(detector)
            setMode(MODE_NORMAL)
            var needsAnimation = true
            val targetScale = when {
                scale > MAX_ZOOM -> MAX_ZOOM
                scale < MIN_ZOOM -> MIN_ZOOM
                else -> {
                    needsAnimation = false
                    scale
                }
            }
            if (needsAnimation) {
                startAnimation(ZoomAnimation(targetScale, (viewWidth() / 2).toFloat(), (viewHeight() / 2).toFloat()))
            }
        }

        /**
         * Applies the detector's incremental factor around the finger midpoint shifted into target
         * coordinates; the touch listener pushes the result to the views.
         */
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            scaleBy(detector.scaleFactor.toDouble(), detector.focusX + offsetX, detector.focusY + offsetY)
            return true
        }
    }

    /**
     * The zoom range is 1x to 3x, and ZOOM_DURATION is in milliseconds.
     */
    companion object {
        private const val MODE_DISABLED = 0
        private const val MODE_NORMAL = 1
        private const val MODE_DRAG = 2
        private const val MODE_SCALING = 3
        private const val MODE_MOMENTUM = 4
        private const val MODE_ANIMATING = 5

        private const val MIN_ZOOM = 1.0f
        private const val MAX_ZOOM = 3.0f

        private const val ZOOM_DURATION = 500

        private const val KEY_MATRIX = "matrix"
    }
}
