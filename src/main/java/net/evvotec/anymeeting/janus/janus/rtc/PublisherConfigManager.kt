/*
 * Builds the outgoing video encoder config from the codec and the chosen quality, and lowers its
 * bitrates in 100 kbps steps while slow-link events raise a counter. createConfig produces
 * currentConfig, and an EventsCounter sized from that config's bitrate range reports levels to
 * onValueChanged, which derives overrideConfig. The config property serves the override when there
 * is one. setCodecType and setVideoQuality rebuild everything: they cancel the old counter, drop
 * the override and notify the listener.
 */
package net.evvotec.anymeeting.janus.janus.rtc

import android.util.Size
import kotlinx.coroutines.Dispatchers
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import app.logging.LogManager
import app.meeting.model.VideoQuality
import app.meeting.rtc.MeetingAnalytics
import app.meeting.rtc.RemoteConfig
import app.video.codec.CodecType
import app.rtc.model.EncoderConfig
import app.rtc.model.VideoConfig

class PublisherConfigManager(
    private val baseCodecType: CodecType,
    private val encoderConfig: EncoderConfig,
    private val timersScope: CoroutineScope = CoroutineScope(Dispatchers.Default)
) : EventsCounter.SlowLinkListener {

    interface PublisherConfigListener {

        fun onConfigChanged(config: VideoConfig)
    }

    private val logger = LogManager.getLogger("VideoPublisherConfigManager", "Outgoing video")

    private var listener: PublisherConfigListener? = null

    private var videoQuality: VideoQuality = VideoQuality.DEFAULT
    private var requestedCodec: CodecType? = null

    /**
     * Property initializers run in declaration order. videoQuality and requestedCodec must already
     * be set when createConfig runs, and currentConfig must exist before createSlowLinkChecker
     * reads it.
     */
    private var currentConfig: VideoConfig = createConfig()
    private var slowLinkChecker: EventsCounter = createSlowLinkChecker()
    private var overrideConfig: VideoConfig? = null

    private fun createConfig(): VideoConfig {
        val codecType = requestedCodec ?: baseCodecType
        // H264 is capped at 640x480; every other codec gets 1280x720.
        val videoSize = if (codecType == CodecType.H264) Size(640, 480) else Size(1280, 720)
        val isHighProfile = codecType.isHighProfile()
        // Example: MEDIUM without high profile starts at 1,000,000 and gets a 1,500,000 max.
        val startBitrate = when (videoQuality) {
            VideoQuality.HIGH, VideoQuality.DEFAULT ->
                if (isHighProfile) 3_000_000 else 2_000_000
            VideoQuality.MEDIUM ->
                if (isHighProfile) 1_500_000 else 1_000_000
            VideoQuality.LOW ->
                if (isHighProfile) 750_000 else 500_000
        }
        // One and a half times the start bitrate: 2,000,000 start gives a 3,000,000 max, so max is
        // above start.
        val maxBitrate = (startBitrate * 3.0 / 2.0).toInt()
        val minBitrate = 300_000
        // H264 and VP8 frame rates come from remote config with 30 as the fallback; other codecs
        // are fixed at 30.
        val fps = when (codecType) {
            CodecType.H264 -> RemoteConfig.getInt("fpsH264", 30)
            CodecType.VP8 -> RemoteConfig.getInt("fpsVP8", 30)
            else -> 30
        }
        return VideoConfig(codecType, startBitrate, maxBitrate, minBitrate, videoSize.width, videoSize.height, fps, encoderConfig)
    }

    private fun createSlowLinkChecker(): EventsCounter {
        // One level per 100 kbps of headroom: max 3,000,000 and min 300,000 give 27 levels.
        val maxValue = (currentConfig.maxBitrate - currentConfig.minBitrate) / 100_000
        // Passing this as updateListener routes the counter's level changes back into
        // onValueChanged.
        return EventsCounter(0, maxValue, 10000L, 1, tag = "video publisher slowlink config", updateListener = this, timersScope = timersScope)
    }

    // region EventsCounter.SlowLinkListener

    override fun onValueChanged(newLevel: Int) {
        // A level of 0 or below clears the override, so config falls back to currentConfig.
        // Example with start 2,000,000, max 3,000,000 and min 300,000: level 5 gives max 2,500,000
        // and start 1,500,000. Min stays 300,000, since for any positive level the min is clamped
        // back to itself.
        overrideConfig =
            if (newLevel <= 0) null
            else {
                val minBitrate = currentConfig.minBitrate
                val newMaxRate = max(currentConfig.maxBitrate - newLevel * 100_000, minBitrate)
                val newRate = max(currentConfig.startBitrate - newLevel * 100_000, minBitrate)
                val newMinRate = max(currentConfig.minBitrate - newLevel * 100_000, minBitrate)
                currentConfig.copy(maxBitrate = newMaxRate, startBitrate = newRate, minBitrate = newMinRate)
            }
        logger.info("video publisher slowlink config changed = $overrideConfig")
        notifyListener()
    }

    // endregion

    private fun notifyListener() {
        // Reads the effective value, override first, so listeners see the reduced bitrates.
        val config = this.config
        listener?.onConfigChanged(config)
        MeetingAnalytics.logError("VideoPublisher config update to $config", null)
    }

    private fun rebuildConfig() {
        currentConfig = createConfig()
        // The old counter is cancelled before replacement so that it cannot keep calling
        // onValueChanged with levels counted against the previous bitrate range.
        slowLinkChecker.cancel()
        overrideConfig = null
        slowLinkChecker = createSlowLinkChecker()
        notifyListener()
    }

    val config: VideoConfig get() = overrideConfig ?: currentConfig

    fun onSlowLinkStatusChanged() {
        logger.info("onSlowLinkStatusChanged for outgoing video")
        // High-profile codecs never schedule increments, so slow links do not reduce their
        // bitrates.
        if (!currentConfig.codecType.isHighProfile()) {
            slowLinkChecker.scheduleIncrement()
        }
    }

    fun setListener(listener: PublisherConfigListener) {
        this.listener = listener
        // The new listener receives the current effective config straight away.
        listener.onConfigChanged(config)
    }

    /**
     * Null falls back to baseCodecType in createConfig.
     */
    fun setCodecType(codecType: CodecType?) {
        requestedCodec = codecType
        rebuildConfig()
    }

    fun setVideoQuality(videoQuality: VideoQuality) {
        this.videoQuality = videoQuality
        rebuildConfig()
    }

}
