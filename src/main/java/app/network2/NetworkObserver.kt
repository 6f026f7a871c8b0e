/*
 * Chooses a downlink and an uplink video mode from several signals and reports each change to a
 * listener and to meeting analytics. Bandwidth estimates from NetworkBandwidthObserver map
 * directly to modes. A slow-link LiveData steps the downlink to the next mode. Media stats drive
 * simulcast-based downlink switching and an averaged audio packet-loss check for the uplink.
 * Whenever a direction lands in AUDIO_ONLY, a delayed speed test is scheduled; its result is fed
 * back through onBandwidthChanged, and the delay grows on each retry. start creates the coroutine
 * scope that the delayed uplink switch and speed tests run in, and stop cancels it.
 */
package app.network2

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.video.VideoMode as LinkMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.logging.LogManager
import app.meeting.rtc.MeetingAnalytics
import app.meeting.rtc.RemoteConfig
import app.stats.MediaStats
import app.stats.MediaStatsAudioOut
import app.stats.MediaStatsVideoIn
import kotlin.math.min

/**
 * Registers itself on both injected observers in start; their callbacks are ignored while not
 * started.
 */
class NetworkObserver(
    private val typeObserver: NetworkTypeObserver,
    private val bandwidthObserver: NetworkBandwidthObserver
) : NetworkTypeObserver.NetworkChangeListener,
    NetworkBandwidthObserver.BandwidthListener {

    /**
     * Each start call replaces the previous listener, and runSpeedTest is called from the
     * Default-dispatcher scope after the backoff delay.
     */
    interface Listener {
        fun onLowBandwidthChanged(isLowBandwidth: Boolean)
        fun onUpLinkModeChanged(mode: LinkMode)
        fun onDownLinkModeChanged(mode: LinkMode)
        /**
         * Must return a bitrate on the scale used by onBandwidthChanged, where the thresholds are
         * 300 and 600; a result of zero or less is treated as no measurement.
         */
        suspend fun runSpeedTest(downLink: Boolean): Int
    }

    private val logger = LogManager.createLogger("NetworkObserver", "Network connection")

    private var listener: Listener? = null
    private var started = false
    private var scope: CoroutineScope? = null
    /**
     * Gates the simulcast-based downlink switching in BitrateObserver; the uplink packet-loss
     * check does not depend on it.
     */
    private var elroTroEnabled = false
    /**
     * Holds a pending delayed uplink switch. It is cancelled whenever a different uplink mode is
     * requested, so only the latest request is applied.
     */
    private var upLinkJob: Job? = null
    /**
     * Wall-clock time of the last downlink change, used by SlowLinkObserver to rate-limit steps
     * out of ACTIVE_TALKER.
     */
    private var lastSwitchTime =  0L
    /**
     * Backoff multipliers for speed tests. They are incremented after each test's delay and reset
     * to 1 when that direction leaves AUDIO_ONLY.
     */
    private var downLinkTestCount = 1
    private var upLinkTestCount = 1
    private var downLinkTestJob: Job? = null
    private var upLinkTestJob: Job? = null

    private var downLinkMode = LinkMode.NONE
    private var upLinkMode = LinkMode.NONE

    private val slowLinkObserver = SlowLinkObserver()
    private val bitrateObserver = BitrateObserver()

    private inner class SlowLinkObserver : Observer<Boolean?> {

        private var slowLinkLiveData: LiveData<Boolean?>? = null

        // Detaches from any earlier LiveData first, so repeated calls never leave this observer on
        // two sources. observeForever must run on the main thread, which is why start posts this
        // call to Dispatchers.Main.
        fun observeSlowLink(liveData: LiveData<Boolean?>) {
            slowLinkLiveData?.removeObserver(this)
            slowLinkLiveData = null
            slowLinkLiveData = liveData
            slowLinkLiveData?.observeForever(this)
        }

        fun stopObservingSlowLink() {
            slowLinkLiveData?.removeObserver(this)
            slowLinkLiveData = null
        }

        override fun onChanged(slowlink: Boolean?) {
            if (slowlink == true) {
                val switchTimeDiff = System.currentTimeMillis() - lastSwitchTime
                logger.info("onLowestConnectionQualitySlowlink: isSlowlink = $slowlink, switchTimeDiff = $switchTimeDiff")
                // Outside ACTIVE_TALKER a slow-link signal steps at once. In ACTIVE_TALKER it
                // steps only if more than delayBetweenLowBandwidthModes seconds have passed since
                // the last downlink switch; for example, 30 gives 30000 ms.
                if (downLinkMode != LinkMode.ACTIVE_TALKER || switchTimeDiff > RemoteConfig.getLong("delayBetweenLowBandwidthModes")*1000) {
                    // Step to the next, more restrictive mode, staying at the last one
                    val newMode = LinkMode.values()[min(downLinkMode.ordinal + 1, LinkMode.values().size - 1)]
                    applyDownLinkMode(newMode)
                }
            }
        }
    }

    private inner class BitrateObserver : Observer<MediaStats> {

        private var mediaStatsLiveData: LiveData<MediaStats>? = null

        fun observeMediaStats(liveData: LiveData<MediaStats>) {
            mediaStatsLiveData?.removeObserver(this)
            mediaStatsLiveData = null
            mediaStatsLiveData = liveData
            mediaStatsLiveData?.observeForever(this)
        }

        fun stopObservingMediaStats() {
            mediaStatsLiveData?.removeObserver(this)
            mediaStatsLiveData = null
        }

        /**
         * Running sum and sample count for the uplink audio packet-loss average; both reset after
         * each evaluation window.
         */
        private var packetLossSum = 0
        private var packetLossCount = 0

        fun setPacketLossCount(count: Int) {
            packetLossCount = count
        }

        override fun onChanged(stats: MediaStats?) {
            if (stats != null) {
                if (downLinkMode != LinkMode.AUDIO_ONLY && elroTroEnabled) {
                    val videoStats = stats.items.mapNotNull { stat -> stat as? MediaStatsVideoIn }
                    val items = videoStats.filter { item -> item.bitrate > 0 }
                    // The first incoming video stream with a positive bitrate is taken as the
                    // active talker, and its received simulcast layer decides the switch.
                    val activeTalker = items.map { item -> item.simulcastConfig }.firstOrNull()
                    if (activeTalker != null) {
                        if (downLinkMode == LinkMode.NONE) {
                            // Receiving substream 0 with temporal 0 or 1 moves NONE to
                            // ACTIVE_TALKER. The branch below returns to NONE once substream rises
                            // above 0 with temporal at least 1.
                            if (activeTalker.substream == 0 && activeTalker.temporal <= 1) {
                                logger.info("Active talker simulcast = $activeTalker. Switching bandwidth mode")
                                applyDownLinkMode(LinkMode.ACTIVE_TALKER)
                            }
                        } else if (downLinkMode == LinkMode.ACTIVE_TALKER) {
                            if (videoStats.isNotEmpty() && activeTalker.substream > 0 && activeTalker.temporal >= 1) {
                                logger.info("Active talker simulcast = $activeTalker. Switching bandwidth mode")
                                applyDownLinkMode(LinkMode.NONE)
                            }
                        }
                    }
                }
                val upLinkMaxPacketLoss = RemoteConfig.getLong("upLinkMaxPacketLoss")
                // A configured threshold outside 1..99 disables the packet-loss check; the check
                // also stops once the uplink is AUDIO_ONLY.
                if (upLinkMode != LinkMode.AUDIO_ONLY && upLinkMaxPacketLoss in 1..99) {
                    val fractionPacketLoss = stats.items.filterIsInstance<MediaStatsAudioOut>().firstOrNull()?.fractionPacketsLost
                    packetLossCount += 1
                    // A stats sample without an outgoing audio entry still counts as a sample with
                    // zero loss, which lowers the average.
                    packetLossSum += fractionPacketLoss ?: 0
                    val delay = RemoteConfig.getLong("upLinkPacketLossGatherDelay")
                    if (packetLossCount >= delay) {
                        logger.debug("avg packet loss ${packetLossSum / packetLossCount}")
                        // This is an integer average over the window. With
                        // upLinkPacketLossGatherDelay 3 and losses 10, 20 and 40, the sum of 70
                        // gives 23, which triggers AUDIO_ONLY if upLinkMaxPacketLoss is 20 or
                        // less.
                        if (packetLossSum / packetLossCount >= upLinkMaxPacketLoss) {
                            logger.info("Loosing more than $upLinkMaxPacketLoss%% audio packets. Disable outgoing video")
                            setUpLinkMode(LinkMode.AUDIO_ONLY)
                        }
                        packetLossCount = 0
                        packetLossSum = 0
                    }
                }
            }
        }
    }

    /**
     * Only the first call after construction or stop registers observers and creates a scope.
     * Later calls just replace the listener and ignore the LiveData arguments. Analytics receive
     * the current modes up front.
     */
    fun start(
        listener: Listener,
        lowestConnectionQualitySlowLink: LiveData<Boolean?>,
        mediaStats: LiveData<MediaStats>
    ) {
        this.listener = listener
        if (!started) {
            started = true

            MeetingAnalytics.listener?.setLowBandwidthMode(downLinkMode.value)
            MeetingAnalytics.listener?.setUpLinkLowBandwidthMode(upLinkMode.value)

            scope = CoroutineScope(Dispatchers.Default)

            typeObserver.startObserving(this)
            bandwidthObserver.startObserving(this)

            scope?.launch(Dispatchers.Main) {
                slowLinkObserver.observeSlowLink(lowestConnectionQualitySlowLink)
                bitrateObserver.observeMediaStats(mediaStats)
            }
        }
    }

    /**
     * Resets both modes to NONE without notifying the listener or analytics. Removing LiveData
     * observers needs the main thread, so that work is posted to the scope, which then cancels
     * itself along with any pending uplink switch and speed test.
     */
    fun stop() {
        if (started) {
            started = false

            upLinkMode = LinkMode.NONE
            downLinkMode = LinkMode.NONE

            typeObserver.stopObserving()

            val scope = this.scope
            scope?.launch(Dispatchers.Main) {
                bandwidthObserver.stopObserving()
                slowLinkObserver.stopObservingSlowLink()
                bitrateObserver.stopObservingMediaStats()
                scope?.cancel()
            }
        }
    }

    fun setElroTroEnabled(enabled: Boolean) {
        elroTroEnabled = enabled
    }

    /**
     * Runs inside the scope after setUpLinkMode's delay. It commits the mode, notifies, and then
     * starts or resets the uplink speed-test backoff.
     */
    private fun applyUpLinkMode(linkMode: LinkMode) {
        logger.info("New upLink limit mode = $linkMode")
        upLinkMode = linkMode
        listener?.onUpLinkModeChanged(linkMode)
        MeetingAnalytics.listener?.setUpLinkLowBandwidthMode(linkMode.value)
        scheduleUpLinkTest()
    }

    /**
     * Maps each positive bitrate to a mode: down 450 gives ACTIVE_TALKER, down 250 gives
     * AUDIO_ONLY, and up 250 gives AUDIO_ONLY. A zero or negative value leaves that direction
     * untouched, so speed tests report one direction by passing 0 for the other.
     */
    override fun onBandwidthChanged(downBitrate: Int, upBitrate: Int) {
        if (started) {
            if (downBitrate > 0) {
                val newLinkMode = when {
                    downBitrate < 300 -> LinkMode.AUDIO_ONLY
                    downBitrate < 600 -> LinkMode.ACTIVE_TALKER
                    else -> LinkMode.NONE
                }
                // The downlink is applied even when the mode is unchanged, which refreshes
                // lastSwitchTime and reschedules its speed test.
                applyDownLinkMode(newLinkMode)
            }
            if (upBitrate > 0) {
                val newLinkMode = when {
                    upBitrate < 300 -> LinkMode.AUDIO_ONLY
                    else -> LinkMode.NONE
                }
                setUpLinkMode(newLinkMode)
            }
        }
    }

    override fun onLowBandwidthChanged(lowBandwidth: Boolean) {
        if (started) {
            listener?.onLowBandwidthChanged(lowBandwidth)
        }
    }

    private fun setUpLinkMode(linkMode: LinkMode) {
        logger.info("New upLink limit mode = $linkMode")
        // The comparison is against the committed mode, not a pending one. Going to AUDIO_ONLY
        // waits 2 s, so a different request within that window cancels it; other modes apply on
        // the next dispatch.
        if (upLinkMode != linkMode) {
            upLinkJob?.cancel()
            upLinkJob = scope?.launch {
                val delayMs = if (linkMode == LinkMode.AUDIO_ONLY) 2000L else 0L
                delay(delayMs)
                applyUpLinkMode(linkMode)
            }
        }
    }

    /**
     * Applies immediately, without the delay or the equality check used on the uplink path.
     */
    private fun applyDownLinkMode(linkMode: LinkMode) {
        logger.info("New downLink limit mode = $linkMode")
        this.downLinkMode = linkMode
        lastSwitchTime = System.currentTimeMillis()
        listener?.onDownLinkModeChanged(linkMode)
        MeetingAnalytics.listener?.setLowBandwidthMode(linkMode.value)
        scheduleDownLinkTest()
    }

    fun isElroTroEnabled(): Boolean {
        return elroTroEnabled
    }

    fun isConnectionAvailable(): Boolean {
        return typeObserver.isConnected()
    }

    fun resetPacketLossCount() {
        bitrateObserver.setPacketLossCount(0)
    }

    /**
     * Cancels any earlier test, then schedules a new one only while in AUDIO_ONLY. Otherwise the
     * backoff is reset, so the next AUDIO_ONLY period starts at 10 s.
     */
    private fun scheduleUpLinkTest() {
        upLinkTestJob?.cancel()
        if (upLinkMode == LinkMode.AUDIO_ONLY)
            upLinkTestJob = startSpeedTest(downLink = false, count = upLinkTestCount)
        else
            upLinkTestCount = 1
    }

    private fun scheduleDownLinkTest() {
        downLinkTestJob?.cancel()
        if (downLinkMode == LinkMode.AUDIO_ONLY)
            downLinkTestJob = startSpeedTest(downLink = true, count = downLinkTestCount)
        else
            downLinkTestCount = 1
    }

    private fun startSpeedTest(downLink: Boolean, count: Int): Job? {
        if (!started) return null
        return scope?.launch {
            // Backoff delay: count 1 waits 10 s, count 3 waits 30 s, and count 6 or more is capped
            // at 60 s.
            val delayMs = min(60_000L, count * 10_000L)
            logger.info("Schedule ${if(downLink) "download" else "upload"} speed test in $delayMs")
            delay(delayMs)
            // The count grows before the test runs, so the next retry waits longer.
            if (downLink) downLinkTestCount++ else upLinkTestCount++
            val speed = listener?.runSpeedTest(downLink) ?: return@launch
            if (downLink) {
                // A positive result goes through onBandwidthChanged, whose applyDownLinkMode
                // reschedules or resets the test itself. A result of zero or less is ignored
                // there, so the retry must be scheduled here.
                this@NetworkObserver.onBandwidthChanged(speed, 0)
                if (speed <= 0)
                    scheduleDownLinkTest()
            } else {
                this@NetworkObserver.onBandwidthChanged(0, speed)
                // A result below 300 maps to AUDIO_ONLY, the mode that scheduled this test, so
                // setUpLinkMode does nothing and the retry must be scheduled here. A result of 300
                // or more switches to NONE, whose apply resets the backoff.
                if (speed < 300)
                    scheduleUpLinkTest()
            }
        }
    }
}
