/*
 * The value strings are fixed, so renaming a constant leaves the analytics names unchanged.
 */
package app.video

/**
 * Bandwidth limit of a link, from least to most restrictive; [value] is the name reported to
 * analytics.
 */
enum class VideoMode(val value: String) {
    NONE("none"),
    ACTIVE_TALKER("active_talker"),
    AUDIO_ONLY("audio_only")
}
