package janus

/**
 * Video codec of a meeting; the node server names it in lowercase ("vp8", "h264"), the Janus
 * configure request the same way.
 */
enum class CodecType {
    VP8,
    H264
}
