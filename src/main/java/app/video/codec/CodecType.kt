package app.video.codec

/**
 * Video codec of a meeting's publishers; the names match the SDP rtpmap codec names.
 */
enum class CodecType {
    VP8,
    H264
}
