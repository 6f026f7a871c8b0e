/*
 * Lists the camera filters; the first constant means no filter is applied.
 */
package app.video.filter

/**
 * Filter applied to the outgoing camera video. The ordinal is persisted, so NONE stays first.
 */
enum class VideoFilterType {
    NONE,
    BLUR
}
