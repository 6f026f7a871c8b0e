package net.evvotec.anymeeting.ui.features.meeting.video.view

import app.events.AnnotationEvent

/** Receives the zoom state of a shared screen and the strokes drawn on it. */
interface AnnotationListener {
    fun onScaleChanged(isScaled: Boolean, isAtEdge: Boolean)

    fun onAnnotationEvent(event: AnnotationEvent)
}
