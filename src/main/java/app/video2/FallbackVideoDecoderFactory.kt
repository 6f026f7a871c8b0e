/*
 * Builds WebRTC video decoders from hardware, software and platform software factories, picking
 * one per codec. The choice is a hardware decoder wrapped with a software fallback, hardware
 * alone, or software alone. Which one depends on fallbackEnabled, which setFallbackEnabled can
 * change between calls.
 */
package app.video2

import org.webrtc.EglBase
import org.webrtc.HardwareVideoDecoderFactory
import org.webrtc.PlatformSoftwareVideoDecoderFactory
import org.webrtc.SoftwareVideoDecoderFactory
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoDecoder
import org.webrtc.VideoDecoderFactory
import org.webrtc.VideoDecoderFallback

/**
 * Combined HW/SW video decoder factory.
 */
class FallbackVideoDecoderFactory(eglContext: EglBase.Context, private var fallbackEnabled: Boolean)
    : VideoDecoderFactory {
    private val hardwareFactory: HardwareVideoDecoderFactory = HardwareVideoDecoderFactory(eglContext)
    private val softwareFactory: SoftwareVideoDecoderFactory =
        SoftwareVideoDecoderFactory()
    private val platformFactory: PlatformSoftwareVideoDecoderFactory = PlatformSoftwareVideoDecoderFactory(eglContext)

    fun setFallbackEnabled(fallbackEnabled: Boolean) {
        this.fallbackEnabled = fallbackEnabled
    }

    override fun createDecoder(codecType: VideoCodecInfo): VideoDecoder? {
        var softwareDecoder: VideoDecoder? = softwareFactory.createDecoder(codecType)
        val hardwareDecoder: VideoDecoder? = hardwareFactory.createDecoder(codecType)
        // The platform software decoder is only tried when the plain software decoder is unavailable
        if (softwareDecoder == null) {
            softwareDecoder = platformFactory.createDecoder(codecType)
        }
        // When fallback is enabled and a software decoder exists, that decoder is returned as is.
        // Otherwise hardware is preferred: with fallback off and both decoders present, the result
        // is VideoDecoderFallback(software, hardware).
        if (!fallbackEnabled || softwareDecoder == null) {
            if (hardwareDecoder != null && softwareDecoder != null) {
                return VideoDecoderFallback(softwareDecoder, hardwareDecoder)
            }
            if (hardwareDecoder != null) {
                return hardwareDecoder
            }
        }
        // The result is null only when the software, platform and hardware factories all failed to
        // create a decoder.
        return softwareDecoder
    }

    override fun getSupportedCodecs(): Array<VideoCodecInfo> {
        // The LinkedHashSet drops codecs that more than one factory reports, as judged by
        // VideoCodecInfo equality, and keeps the software-first order.
        val supportedCodecInfos: MutableSet<VideoCodecInfo> = LinkedHashSet()
        supportedCodecInfos.addAll(softwareFactory.getSupportedCodecs().toList())
        supportedCodecInfos.addAll(hardwareFactory.getSupportedCodecs().toList())
        supportedCodecInfos.addAll(platformFactory.getSupportedCodecs().toList())
        return supportedCodecInfos.toTypedArray()
    }
}
