package app.rtc.model

import app.video.codec.CodecType

/**
 * Settings of the published camera video: codec, bitrates in bits per second, capture size and
 * frame rate.
 */
data class VideoConfig(
    val codecType: CodecType,
    val startBitrate: Int,
    val maxBitrate: Int,
    val minBitrate: Int,
    val width: Int,
    val height: Int,
    val maxFrameRate: Int,
    val encoderConfig: EncoderConfig,
)

/**
 * How the published video is encoded: with fallbackEnabled the encoder factory uses the software
 * encoder only, as when the user turned hardware codecs off.
 */
data class EncoderConfig(val fallbackEnabled: Boolean)
