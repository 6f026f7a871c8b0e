/*
 * Builds WebRTC video encoders from a software and a hardware factory. With fallback enabled, a
 * software encoder is preferred. Otherwise hardware is preferred and wrapped with a software
 * fallback when both exist. The supported codecs are the union of both factories, and a factory
 * that throws UnsatisfiedLinkError is survived.
 */
package app.video2

import org.webrtc.EglBase
import org.webrtc.HardwareVideoEncoderFactory
import org.webrtc.SoftwareVideoEncoderFactory
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoEncoder
import org.webrtc.VideoEncoderFactory
import org.webrtc.VideoEncoderFallback

/**
 * Fallback video encoder factory that combines HW and SW factories.
 */
class FallbackVideoEncoderFactory(eglContext: EglBase.Context, private var fallbackEnabled: Boolean) : VideoEncoderFactory {
    private val softwareFactory: VideoEncoderFactory = SoftwareVideoEncoderFactory()
    private val hardwareFactory: VideoEncoderFactory = HardwareVideoEncoderFactory(eglContext, true, true)

    fun setFallbackEnabled(fallbackEnabled: Boolean) {
        this.fallbackEnabled = fallbackEnabled
    }

    override fun createEncoder(info: VideoCodecInfo): VideoEncoder? {
        val swEncoder: VideoEncoder? = softwareFactory.createEncoder(info)
        // The software encoder is always created first. With fallback on and a software encoder
        // present, the hardware factory is never asked.
        return if (fallbackEnabled && swEncoder != null) {
            swEncoder
        } else {
            val hwEncoder: VideoEncoder? = hardwareFactory.createEncoder(info)
            if (hwEncoder != null && swEncoder != null) {
                VideoEncoderFallback(swEncoder, hwEncoder)
            } else hwEncoder ?: swEncoder
        }
    }

    override fun getSupportedCodecs(): Array<VideoCodecInfo> {
        val codecs = LinkedHashSet<VideoCodecInfo>()
        // If the software factory throws UnsatisfiedLinkError, the error is printed and VP8 with
        // empty parameters is listed in its place.
        try {
            codecs.addAll(softwareFactory.supportedCodecs)
        } catch (e: UnsatisfiedLinkError) {
            e.printStackTrace()
            codecs.add(VideoCodecInfo("VP8", HashMap()))
        }
        // A hardware failure is only printed, and the result keeps whatever codecs were collected
        // from the software side.
        try {
            codecs.addAll(hardwareFactory.supportedCodecs)
        } catch (e: UnsatisfiedLinkError) {
            e.printStackTrace()
        }
        return codecs.toTypedArray()
    }
}
