/*
 * Plain enum with no data; each constant is one annotation event shown to the user.
 */
package app.meeting2

/**
 * Annotation session events shown to the user.
 */
enum class AnnotationNotification {
    ANNOTATION_STARTED,
    ANNOTATION_SUSPENDED,
    ANNOTATION_STOPPED_WITH_ERROR
}
