/*
 * handleTouch grows the strokes list and the open currentPath and reports each step to the
 * listener through send; onDraw replays every stored stroke with its own Paint. setStrokeColor
 * affects only strokes begun later. setDrawingEnabled(false) drops the open stroke, so the rest of
 * that gesture is refused. clear wipes the strokes here without telling the listener.
 */
package net.evvotec.anymeeting.ui.features.meeting.screensharein.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import app.events.AnnotationEvent
import net.evvotec.anymeeting.ui.features.meeting.video.view.AnnotationListener

/**
 * The annotation layer over a shared screen. While drawing is enabled, the touches ZoomController
 * hands to [handleTouch] (in content coordinates) are drawn as strokes and sent to the listener
 * as AnnotationEvents relative to this view's size.
 */
class DrawingView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * Strokes are only added, never trimmed; clear is the one call that empties the list.
     */
    private val strokes = mutableListOf<Pair<Path, Paint>>()
    /**
     * Null between gestures, so a MOVE or UP that came without a DOWN returns false.
     */
    private var currentPath: Path? = null
    private var strokeColor = Color.RED
    private var drawingEnabled = false
    private var listener: AnnotationListener? = null

    fun setListener(listener: AnnotationListener) {
        this.listener = listener
    }

    fun setStrokeColor(color: Int) {
        strokeColor = color
    }

    fun setDrawingEnabled(enabled: Boolean) {
        drawingEnabled = enabled
        if (!enabled) {
            currentPath = null
        }
    }

    fun clear() {
        strokes.clear()
        currentPath = null
        invalidate()
    }

    /** Returns true when the touch was taken as drawing, so it is not used for zoom and pan. */
    fun handleTouch(event: MotionEvent, x: Float, y: Float): Boolean {
        // With two or more fingers every event returns false even mid-stroke; the stroke stays
        // open and continues if one finger moves again.
        if (!drawingEnabled || event.pointerCount > 1) {
            return false
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val path = Path().apply { moveTo(x, y) }
                currentPath = path
                // The path is stored at DOWN, so the stroke shows while it grows, with the Paint
                // made now.
                strokes += path to newPaint()
                send(x, y, down = true)
            }
            MotionEvent.ACTION_MOVE -> {
                val path = currentPath ?: return false
                path.lineTo(x, y)
                send(x, y, move = true)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                currentPath ?: return false
                currentPath = null
                send(x, y, up = true)
            }
            else -> return false
        }
        invalidate()
        return true
    }

    private fun newPaint() = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = strokeColor
        style = Paint.Style.STROKE
        // Converted from dp to pixels: 3 dp at density 2.0 gives a 6 px line.
        strokeWidth = STROKE_WIDTH_DP * resources.displayMetrics.density
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * Each call sets exactly one of down, move or up, and passes the view's current width and
     * height with the point.
     */
    private fun send(x: Float, y: Float, down: Boolean = false, move: Boolean = false, up: Boolean = false) {
        listener?.onAnnotationEvent(
            AnnotationEvent(x, y, width, height, true, down, up, move, null)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        strokes.forEach { (path, paint) -> canvas.drawPath(path, paint) }
    }

    private companion object {
        const val STROKE_WIDTH_DP = 3f
    }
}
