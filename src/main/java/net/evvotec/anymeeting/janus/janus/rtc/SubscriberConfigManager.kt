/*
 * Chooses which temporal and spatial layers incoming videos should receive. A shared currentConfig
 * comes from the quality setting, the video count and the on-screen size. Per-video
 * EventsCounters, one for slow links and one started at subscribe, then lower that config for
 * individual videos. The content video always gets configHigh. The listener is handed the manager
 * itself and pulls each video's config through getSubscriberConfig.
 */
package net.evvotec.anymeeting.janus.janus.rtc

import android.util.Size
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import app.logging.LogManager
import app.meeting.model.VideoQuality
import app.meeting.rtc.MeetingAnalytics
import janus.VideoSubscribeConfig

class SubscriberConfigManager(
    private val timersScope: CoroutineScope = CoroutineScope(Dispatchers.Default)
) : EventsCounter.SlowLinkListener {

    interface SubscriberConfigListener {

        fun onConfigChanged(configManager: SubscriberConfigManager)
    }

    private val logger = LogManager.getLogger("VideoSubscriberConfigManager", "Incoming video")

    companion object {
        private val PORTRAIT_SIZE = Size(720, 1280)
    }

    private var contentVideoId: Long? = null
    private var activeTalkerVideoId: Long? = null
    private var videoQuality: VideoQuality = VideoQuality.DEFAULT
    private var videoCount: Int = 0
    private var videoSize: Size = Size(0, 0)
    private var listener: SubscriberConfigListener? = null

    /**
     * Arguments are temporal layer then spatial layer (substream), matching the constructor call
     * in getSubscriberConfig.
     */
    private val configHigh = VideoSubscribeConfig(2, 2)
    private val configMedium = VideoSubscribeConfig(2, 1)
    private val configLow = VideoSubscribeConfig(1, 0)
    private val configOff = VideoSubscribeConfig(0, 0)

    /**
     * Both maps are keyed by video id; a video's slow-link level takes precedence over its
     * increase level.
     */
    private val slowLinkCheckers = ConcurrentHashMap<Long, EventsCounter>()
    private val increaseCheckers = ConcurrentHashMap<Long, EventsCounter>()

    private var currentConfig: VideoSubscribeConfig = configHigh

    private fun updateConfig() {
        // Example: HIGH with 5 videos picks configMedium (2,1); LOW with a single video also picks
        // configMedium.
        var newConfig = when (videoQuality) {
            VideoQuality.HIGH, VideoQuality.DEFAULT ->
                when (videoCount) {
                    in 0..3 -> configHigh
                    in 4..6 -> configMedium
                    in 7..12 -> configLow
                    else -> configOff
                }
            VideoQuality.MEDIUM ->
                when (videoCount) {
                    in 0..1 -> configHigh
                    in 2..3 -> configMedium
                    in 4..12 -> configLow
                    else -> configOff
                }
            VideoQuality.LOW ->
                when (videoCount) {
                    in 0..1 -> configMedium
                    in 2..12 -> configLow
                    else -> configOff
                }
        }
        // The smaller the video area is compared to PORTRAIT_SIZE, the lower the allowed spatial layer
        if (newConfig.substream != 0 && videoSize.width != 0 && videoSize.height != 0) {
            // The smaller ratio wins, so the tighter dimension decides. Example: a 360x640 area
            // gives ratios 2.0 and 2.0, so maxLayer is 1 and substream is capped at 1; a full
            // 720x1280 area gives 1.0, which allows layer 2.
            val size = min(PORTRAIT_SIZE.width / videoSize.width.toDouble(), PORTRAIT_SIZE.height / videoSize.height.toDouble())
            val maxLayer = if (size < 1.3) 2 else if (size < 3) 1 else 0
            val newLayer = min(maxLayer, newConfig.substream)
            newConfig = newConfig.copy(substream = newLayer)
        }
        // Listener and analytics are notified only when the resulting config actually differs.
        if (newConfig != currentConfig) {
            currentConfig = newConfig
            listener?.onConfigChanged(this)
            MeetingAnalytics.logError("VideoSubscribers config updated to $newConfig", null)
        }
    }

    /**
     * Any counter level change makes the listener re-query every video's config.
     */
    override fun onValueChanged(newLevel: Int) {
        listener?.onConfigChanged(this)
    }

    fun getSubscriberConfig(videoId: Long): VideoSubscribeConfig {
        if (contentVideoId != null && videoId == contentVideoId) {
            return configHigh
        }
        var level = slowLinkCheckers[videoId]?.value ?: 0
        if (level == 0) {
            level = increaseCheckers[videoId]?.value ?: 0
        }
        if (level == 0) {
            return currentConfig
        }
        // Example with currentConfig (2,2): level 1 gives (1,1) and level 3 gives (1,0); from
        // level 4 both layers drop by 2, and results are clamped at 0.
        val temporalDecrement = if (level <= 3) 1 else 2
        val spatialDecrement = if (level <= 2) 1 else 2
        val temporalLayer = currentConfig.temporal - temporalDecrement
        val spatialLayer = currentConfig.substream - spatialDecrement
        return VideoSubscribeConfig(if (temporalLayer < 0) 0 else temporalLayer, if (spatialLayer < 0) 0 else spatialLayer)
    }

    fun startIncreaseCheck(videoId: Long): VideoSubscribeConfig {
        // Replaces any existing increase counter for the id, starting at value 4, and the caller
        // begins with configOff.
        increaseCheckers[videoId] = EventsCounter(0, 4, 2000L, 1, tag = "$videoId video subscriber increase config", updateListener = this, timersScope = timersScope, initialValue = 4)
        return configOff
    }

    fun setVideoSize(size: Size) {
        if (this.videoSize != size) {
            this.videoSize = size
            logger.info("Video size limit changed to $size")
            updateConfig()
        }
    }

    fun onSlowLinkStatusChanged(videoId: Long) {
        logger.debug("onSlowLinkStatusChanged for incoming video $videoId")
        // A slow link cancels and removes the video's increase counter.
        val increase = increaseCheckers.remove(videoId)
        increase?.cancel()
        // One slow-link counter is created per video and reused on later events.
        val checker = slowLinkCheckers.getOrPut(videoId) {
            EventsCounter(0, 4, 3000L, 1, tag = "$videoId video subscriber slowlink config", updateListener = this, timersScope = timersScope)
        }
        checker.scheduleIncrement()
    }

    fun setVideoCount(videoCount: Int) {
        this.videoCount = videoCount
        logger.info("Video count changed to $videoCount")
        updateConfig()
    }

    /**
     * The increase counter moves to the new id, while the old id's slow-link counter is cancelled,
     * so the new id starts with no slow-link level.
     */
    fun migrateSubscriber(oldVideoId: Long, newVideoId: Long): VideoSubscribeConfig {
        increaseCheckers.remove(oldVideoId)?.apply {
            increaseCheckers[newVideoId] = this
        }
        slowLinkCheckers.remove(oldVideoId)?.cancel()
        return getSubscriberConfig(newVideoId)
    }

    fun setActiveTalker(videoId: Long?) {
        logger.info("Active talker video id = $videoId")
        // The listener is notified only when the id changes.
        if (this.activeTalkerVideoId != videoId) {
            this.activeTalkerVideoId = videoId
            listener?.onConfigChanged(this)
        }
    }

    fun setListener(listener: SubscriberConfigListener) {
        this.listener = listener
        listener.onConfigChanged(this)
    }

    fun setContentVideoId(videoId: Long?) {
        logger.info("Content video id = $videoId")
        // The content video bypasses layering in getSubscriberConfig, so a change re-queries all
        // configs.
        if (this.contentVideoId != videoId) {
            this.contentVideoId = videoId
            listener?.onConfigChanged(this)
        }
    }

    fun setVideoQuality(videoQuality: VideoQuality) {
        // Always recomputes, though updateConfig notifies only on a different result.
        this.videoQuality = videoQuality
        logger.info("Video quality changed to $videoQuality")
        updateConfig()
    }
}
