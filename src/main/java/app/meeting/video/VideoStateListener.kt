/*
 * Single callback that carries presentation visibility and annotation mode together in each call.
 */
package app.meeting.video

/** Told when the video area starts or stops showing a presentation and its annotation mode. */
interface VideoStateListener {
    fun onAnnotationStateChanged(isPresentationShown: Boolean, isAnnotationMode: Boolean)
}
