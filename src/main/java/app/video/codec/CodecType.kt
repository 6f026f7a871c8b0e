/*
 * isHighProfile is just the negation of isEnabled: VP8 and H264 return false, while VP9, H265 and
 * AV1 return true, so one constructor flag sets both answers for each codec.
 */
package app.video.codec

/**
 * Video codec of a meeting's publishers; the names match the SDP rtpmap codec names (see the
 * SDP codec filter) and, lowercased, Janus's videocodec names.
 */
enum class CodecType(
    /** Janus forwards simulcast for this codec (VP8 and H264), so publishers send their layers. */
    val isEnabled: Boolean,
) {
    VP8(true),
    H264(true),
    VP9(false),
    H265(false),
    AV1(false);

    /**
     * The newer codecs, which scale with their own layers instead of simulcast: publishers start
     * them at a higher bitrate and keep it on a slow link.
     */
    fun isHighProfile(): Boolean = !isEnabled
}
