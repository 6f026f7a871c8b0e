/*
 * Collects analytics for one meeting session: callers feed it signalling, peer-connection,
 * network, battery and mode changes, and it passes crash keys, traces and events on to
 * MeetingAnalytics. startMeeting registers this object as the analytics listener and resets the
 * per-meeting maps, and endMeeting closes the spans still open and logs one summary event. Each
 * peer connection is tracked as a time span that opens on connect and closes on disconnect, adding
 * its minutes to a per-stream total. Each audio connect or signalling error swaps in a fresh
 * ReconnectTracker that inherits state from the one before it and, once the meeting has connected,
 * reports that earlier attempt.
 */
package app.meeting.rtc

import android.net.ConnectivityManager
import android.os.Bundle
import app.meeting.model.Attendant
import app.meeting.model.AttendantLoginInfo
import app.janus.model.ConnectionState
import app.video.filter.VideoFilterType
import app.meeting2.CallRatingData
import app.meeting2.CallState
import app.webrtc.WebRtcConfiguration
import meeting.error2.PeerConnectionException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil

/**
 * Holds mutable per-meeting state with no locking beyond the subscriber map, so callers should
 * deliver events in the order they happen.
 */
internal class MeetingStats {
    /**
     * Fixed when the object is built, not in startMeeting; it is the baseline for the
     * first-connect duration in seconds and for the total meeting minutes.
     */
    private val startTime = System.currentTimeMillis()

    private var meetingInfo: AttendantLoginInfo? = null
    private var meetingId: String? = null
    /**
     * Set once, on the first audio connect; until then, swapping in a new reconnect tracker does
     * not report the old one.
     */
    private var connectedToMeeting = false
    private var publisherConnected = false
    private var contentVideoConnected = false

    private var initialBatteryLevel: Int? = null
    private var finalBatteryLevel: Int? = null

    private var publisherInfo: PeerConnectionInfo? = null
    private var contentVideoInfo: PeerConnectionInfo? = null
    /**
     * Open incoming video spans keyed by subscriber id; its size, plus one when content video is
     * open, gives the current feed count.
     */
    private val subscribersInfo = ConcurrentHashMap<Long, PeerConnectionInfo>()

    private var reconnectsCount = 0
    private var reconnectTracker: ReconnectTracker? = null
    private var networkType: Int? = null
    private var maxAttendees = 0
    private var maxVideoFeedCount = 0
    /**
     * Closed outgoing video spans, one for each run of a single filter type; endMeeting sums their
     * minutes.
     */
    private var videoInfos = mutableListOf<VideoInfo>()
    private var lowBandwidthMode: String = ""
    private var upLinkLowBandwidthMode: String = ""
    /**
     * Minute totals built from closed subscriber and content spans, each span rounded up
     * separately.
     */
    private var incomingVideoDuration = 0L
    private var screenShareDuration = 0L
    private var codec: String = "vp8"
    private var videoFilterType = VideoFilterType.NONE

    var nodeServer: String = ""
    var janusServer: String = ""

    /**
     * Maps a connection action to the result of its last finished attempt; an entry that already
     * exists marks the next result as a reconnect.
     */
    private val connectionSuccess = mutableMapOf<String, Boolean>()

    fun onAttendeesUpdated(attendees: List<Attendant>) {
        // Keeps the peak list size, so a shrinking attendee list never lowers it.
        maxAttendees = Math.max(attendees.size, maxAttendees)
    }

    fun startMeeting(config: WebRtcConfiguration, myself: AttendantLoginInfo, meetingId: String?) {
        MeetingAnalytics.apply {
            listener = this@MeetingStats
            // The first three components of the configuration become crash keys; the two traces
            // started here end in endMeeting and on the first audio connect.
            setCrashKey("dscp_enabled", config.component1())
            setCrashKey("hardware_aec_enabled", config.component2())
            setCrashKey("turn_enabled", config.component3())
            startTrace("meeting", "")
            startTrace("connectWithAudio", "")
        }

        connectionSuccess.clear()
        videoInfos.clear()
        meetingInfo = myself
        this.meetingId = meetingId
    }

    fun onBatteryLevel(level: Int) {
        // The first reading becomes the baseline, and every reading, the first included,
        // overwrites the final level.
        if (initialBatteryLevel == null) {
            initialBatteryLevel = level
        }

        finalBatteryLevel = level
    }

    fun onNetworkTypeChanged(newType: Int) {
        // The tracker hears every report, even a repeat, but the crash key is only rewritten when
        // the type actually changes.
        reconnectTracker?.onNetworkTypeChanged(newType)
        if (networkType == null || newType != networkType) {
            networkType = newType
            MeetingAnalytics.setCrashKey("network_type", newType.networkTypeName)
        }
    }

    fun setLowBandwidthMode(mode: String) = MeetingAnalytics.run {
        // Logs only on change; the field starts empty, so the first non-empty mode is always
        // logged.
        if (lowBandwidthMode != mode) {
            lowBandwidthMode = mode
            logEventWith("Mobile App - Low Bandwidth Mode") {
                putString("type", lowBandwidthMode)
            }
        }
    }

    fun setUpLinkLowBandwidthMode(mode: String) = MeetingAnalytics.run {
        if (upLinkLowBandwidthMode != mode) {
            upLinkLowBandwidthMode = mode
            logEventWith("Mobile App - Up Link Low Bandwidth Mode") {
                putString("type", upLinkLowBandwidthMode)
            }
        }
    }

    fun setCodec(mimeType: String?) {
        // Null or blank falls back to "vp8"; otherwise the value is lowercased without locale
        // rules, e.g. "VP9" becomes "vp9".
        codec = if (mimeType.isNullOrBlank()) "vp8" else mimeType.lowercase(Locale.ROOT)
    }

    fun setVideoFilterType(mode: VideoFilterType) {
        // The open publisher span is closed first, while videoFilterType still holds the old mode,
        // so its minutes are booked to that filter; a new span then starts for the new mode with
        // the latest battery level as its baseline.
        if (mode != videoFilterType) {
            publisherInfo?.apply {
                val videoInfo = toVideoInfo(this)
                reportVideoInfo(videoInfo)
                videoInfos.add(videoInfo)
                publisherInfo = PeerConnectionInfo(battery = finalBatteryLevel)
            }

            videoFilterType = mode
        }
    }

    fun onBelmevanStateChanged(state: CallState) {
        reportConnectionState(state, "belmevanConnect")
    }

    fun onJanusError(error: String?) {
        reconnectTracker?.onJanusError(error)
    }

    /**
     * The tracker records ERROR before it is replaced, so the new tracker inherits the error state
     * and lists janus as failed.
     */
    fun onJanusStateChanged(newState: CallState) = MeetingAnalytics.run {
        setCrashKey("janus_state", newState.name)
        reportConnectionState(newState, "janusConnect")
        reconnectTracker?.onJanusStateChanged(newState)

        if (newState == CallState.ERROR) {
            updateReconnectTracker(false)
        }
    }

    fun onNodeError(error: String?) {
        reconnectTracker?.onNodeError(error)
    }

    /**
     * Same order as the Janus handler: the current tracker sees the state first, then an ERROR
     * swaps in a new tracker that inherits it.
     */
    fun onNodeStateChanged(newState: CallState) = MeetingAnalytics.run {
        setCrashKey("node_state", newState.name)
        reportConnectionState(newState, "nodeConnect")
        reconnectTracker?.onNodeStateChanged(newState)

        if (newState == CallState.ERROR) {
            updateReconnectTracker(false)
        }
    }

    fun onPublisherStateChanged(state: ConnectionState, ex: PeerConnectionException?) {
        MeetingAnalytics.logError("VideoPublisherPeer new state: $state", ex)
        reportPeerState(state, "videoPublisherConnect", "")
        // Only the first connected state opens a publisher span; any non-connected state closes the open
        // span and records its outgoing video time.
        if (state.isConnected() && publisherInfo == null) {
            publisherInfo = PeerConnectionInfo(battery = finalBatteryLevel)
            publisherConnected = true
        } else if (!state.isConnected()) {
            // Closing books the elapsed minutes, rounded up, and the battery change under the
            // current filter type.
            publisherInfo?.apply {
                val videoInfo = toVideoInfo(this)
                reportVideoInfo(videoInfo)
                videoInfos.add(videoInfo)
            }
            publisherInfo = null
        }
    }

    fun onAudioStateChanged(state: ConnectionState, ex: PeerConnectionException?) = MeetingAnalytics.run {
        logError("AudioPeer new state: $state", ex)
        reportPeerState(state, "audioConnect", "")
        // The tracker records the new state before being replaced, so the tracker reported on a
        // later swap already includes this connect or error.
        reconnectTracker?.onAudioStateChanged(state, ex)
        if (state.isConnected()) {
            // On the very first connect, connectedToMeeting is still false here, so the tracker
            // from before the meeting connected is replaced without being reported.
            updateReconnectTracker(true)
            if (!connectedToMeeting) {
                logEventWith("Mobile App - Connected to Meeting") {
                    // Whole seconds since this object was built, truncated, e.g. 4999 ms gives 4.
                    putLong("duration", getElapsedSeconds(startTime))
                }
                stopTrace("connectWithAudio")
                connectedToMeeting = true
            }
        } else if (state == ConnectionState.ERROR) {
            updateReconnectTracker(false)
        }
    }

    fun onContentVideoStateChanged(subscriberId: Long, state: ConnectionState, ex: PeerConnectionException?) {
        MeetingAnalytics.logError("VideoSubscriberContentPeer new state: $state", ex)
        reportPeerState(state, "contentVideoConnect", subscriberId.toString())
        if (state.isConnected() && contentVideoInfo == null) {
            contentVideoInfo = PeerConnectionInfo(battery = finalBatteryLevel)
            // contentVideoInfo was just assigned, so this is always the subscriber count plus one,
            // e.g. two open subscribers give 3.
            maxVideoFeedCount = Math.max(maxVideoFeedCount, subscribersInfo.size + if (contentVideoInfo == null) 0 else 1)
            contentVideoConnected = true
        } else if (!state.isConnected()) {
            contentVideoInfo?.apply {
                // startTime here is the span's own start, so the minutes cover only this screen
                // share, rounded up.
                screenShareDuration += getElapsedMinutes(startTime)
            }
            contentVideoInfo = null
        }
    }

    fun onSubscriberStateChanged(subscriberId: Long, state: ConnectionState, ex: PeerConnectionException?) {
        MeetingAnalytics.logError("VideoSubscriberPeer new state: $state", ex)
        reportPeerState(state, "videoSubscriberConnect", subscriberId.toString())
        if (state.isConnected()) {
            // Only added when not yet in subscribers, so the start time is not reset
            subscribersInfo.putIfAbsent(subscriberId, PeerConnectionInfo(battery = finalBatteryLevel))
            maxVideoFeedCount = Math.max(maxVideoFeedCount, subscribersInfo.size + if (contentVideoInfo == null) 0 else 1)
        } else {
            // Any state that is not connected closes the span; an id with no open span returns
            // null from remove and adds nothing.
            subscribersInfo.remove(subscriberId)?.apply {
                incomingVideoDuration += getElapsedMinutes(startTime)
            }
        }
    }

    fun endMeeting() = MeetingAnalytics.run {
        stopTrace("meeting")
        listener = null
        // Spans still open at the end are closed into the totals with the current time.
        publisherInfo?.apply {
            val videoInfo = toVideoInfo(this)
            reportVideoInfo(videoInfo)
            videoInfos.add(videoInfo)
        }
        screenShareDuration += contentVideoInfo?.let { getElapsedMinutes(it.startTime) } ?: 0
        incomingVideoDuration += subscribersInfo.values.sumOf { getElapsedMinutes(it.startTime).toLong() }

        logEventWith("Mobile App - Meeting Statistic") {
            putInt("battery_level_decrease", calculateBatteryDecrease(initialBatteryLevel))
            putInt("reconnects_count", reconnectsCount)
            putInt("max_video_feed_count", maxVideoFeedCount)
            putInt("max_attendees_count", maxAttendees)
            putString("codec", codec)
            // Sums minutes across every publisher span, so time split by filter changes is counted
            // once in total.
            putInt("outgoing_video_duration", videoInfos.sumOf { it.time })
            putLong("screen_share_duration", screenShareDuration)
            putLong("incoming_video_duration", incomingVideoDuration)
            // Rounded up, so a meeting of 30 seconds reports 1 minute.
            putInt("meeting_duration", getElapsedMinutes(startTime))
        }
    }

    fun getStateSnapshot(): CallRatingData {
        return CallRatingData(
            connectedToMeeting,
            meetingId,
            meetingInfo?.attendantId ?: 0L,
            meetingInfo?.attendantEmail,
            meetingInfo?.attendantName,
            meetingInfo?.attendantType,
            publisherConnected,
            false,
            contentVideoConnected,
            maxVideoFeedCount,
        )
    }

    // Starts a new tracker and, once the meeting has connected, reports the previous one
    private fun updateReconnectTracker(connected: Boolean) {
        val previousTracker = reconnectTracker
        // The new tracker copies connection states from the previous one, and copies its errors
        // too when created after a failure.
        reconnectTracker = ReconnectTracker(networkType, connected, previousTracker)
        if (connectedToMeeting && previousTracker != null) {
            // Reports the previous tracker, using the result of this swap as its success flag.
            previousTracker.report(connected)
        }
    }

    private fun calculateBatteryDecrease(initialLevel: Int?): Int {
        // Final level minus the given starting level, e.g. start 80 and final 72 gives -8; it is 0
        // if either reading is missing.
        return finalBatteryLevel?.let { finalLevel ->
            initialLevel?.let { initialLevel ->
                finalLevel - initialLevel
            }
        } ?: 0
    }

    private fun reportConnectionState(state: CallState, action: String) = MeetingAnalytics.run {
        // STARTING and RECONNECTING both open the trace; only ERROR and STARTED close it, so other
        // states leave it running.
        if (state in arrayOf(CallState.STARTING, CallState.RECONNECTING)) {
            startTrace(action, "")
        } else if (state == CallState.ERROR) {
            // isReconnect is "true" once this action has finished at least once since
            // startMeeting, whatever the earlier result was.
            stopTrace(action, attributes = mapOf("result" to "failed", "isReconnect" to (connectionSuccess[action] != null).toString()))
            connectionSuccess[action] = false
        } else if (state == CallState.STARTED) {
            stopTrace(action, attributes = mapOf("result" to "succeeded", "isReconnect" to (connectionSuccess[action] != null).toString()))
            connectionSuccess[action] = true
        }
    }

    private fun reportPeerState(state: ConnectionState, action: String, identifier: String) = MeetingAnalytics.run {
        // Connecting also starts a first-frame trace for audio, content and subscriber video, but
        // none for the publisher.
        if (state.isConnecting()) {
            startTrace(action, identifier)
            when (action) {
                "audioConnect" -> startTrace("audioConnectFirstFrame", "")
                "contentVideoConnect" -> startTrace("contentVideoConnectFirstFrame", "")
                "videoSubscriberConnect" -> startTrace("videoConnectFirstFrame", identifier)
            }
        } else if (state.isConnected()) {
            stopTraceWithResult(action, identifier, true)
        } else if (state == ConnectionState.ERROR) {
            stopTraceWithResult(action, identifier, false)
        }
    }

    private fun reportVideoInfo(videoInfo: VideoInfo) {
        // Only blur spans have an event name; spans under any other filter are not reported on
        // their own.
        val eventName = when (videoInfo.type) {
            VideoFilterType.BLUR -> "Mobile App - Meeting Outgoing Video - Filter - Blur Duration"
            else -> null
        }

        eventName?.apply {
            // A span of zero minutes is skipped; because of the ceiling, any positive elapsed time
            // counts as at least one minute.
            if (videoInfo.time > 0) {
                MeetingAnalytics.logEventWith(eventName) {
                    putInt("duration", videoInfo.time)
                    putInt("battery_level", videoInfo.batteryDecrease)
                }
            }
        }
    }

    private fun toVideoInfo(info: PeerConnectionInfo): VideoInfo {
        // Reads videoFilterType when called, so it must run before the filter type is changed.
        return VideoInfo(
            videoFilterType,
            getElapsedMinutes(info.startTime),
            calculateBatteryDecrease(info.battery)
        )
    }

    /**
     * Rounds up to whole minutes, e.g. 61 000 ms gives ceil(1.0167) = 2.
     */
    private fun getElapsedMinutes(startTime: Long) = ceil((System.currentTimeMillis() - startTime) / 60000.0).toInt()

    /**
     * Integer division truncates toward zero.
     */
    private fun getElapsedSeconds(startTime: Long) = (System.currentTimeMillis() - startTime) / 1000

    /**
     * Tracks metrics relating to a reconnect event; reported when the audio peer connects or a connection fails.
     */
    private inner class ReconnectTracker(private val startNetworkType: Int?, connected: Boolean, previousTracker: ReconnectTracker?) {
        /**
         * Elvis binds tighter than &&, so this is true only when the tracker is made after a
         * failure while the previous one was mid-reconnect.
         */
        private val isRetry = !connected && previousTracker?.reconnecting ?: false
        /**
         * Captured once at construction, so a retry keeps the reason of the attempt it continues.
         */
        private val previousReason = previousTracker?.getReconnectReason()

        private var networkType: Int? = startNetworkType
        private var reconnecting = false
        /**
         * Starts as disconnected when the network type was unknown or negative at creation.
         */
        private var networkDisconnected = startNetworkType.isNetworkDisconnected()
        private var nodeState: CallState = previousTracker?.nodeState ?: CallState.DISCONNECTED
        /**
         * Errors survive into a tracker made after a failure, but a successful swap starts them
         * from null.
         */
        private var nodeError: String? = if (connected) null else previousTracker?.nodeError
        private var janusState: CallState = previousTracker?.janusState ?: CallState.DISCONNECTED
        private var janusError: String? = if (connected) null else previousTracker?.janusError
        private var audioState: ConnectionState = previousTracker?.audioState ?: ConnectionState.DISCONNECTED
        private var audioError: String? = if (connected) null else previousTracker?.audioError
        private var reconnectStartTime: Long? = null
        private var reconnectReason: String? = null
        private var networkSwitched = false
        /**
         * Seeded in init from the inherited states; the first tracker starts with all three marked
         * failed, because every state defaults to disconnected.
         */
        private val failedConnections = mutableSetOf<String>()

        init {
            if (nodeState != CallState.STARTED) {
                failedConnections.add("node")
            }
            if (janusState != CallState.STARTED) {
                failedConnections.add("janus")
            }
            if (!audioState.isConnected()) {
                failedConnections.add("audio")
            }
        }

        fun getReconnectReason(): String? {
            // Priority is fixed: network loss wins over a network switch, which wins over a reason
            // inherited on retry, and last comes this tracker's own first reason.
            if (networkDisconnected) {
                return "network_disconnect"
            } else if (networkSwitched) {
                return "network_switch"
            } else if (isRetry && previousReason != null) {
                return previousReason
            } else {
                return reconnectReason
            }
        }

        private fun startReconnect() {
            // Runs only once, so the duration is measured from the first connecting signal and the
            // trace is not restarted.
            if (!reconnecting) {
                reconnecting = true
                reconnectStartTime = System.currentTimeMillis()
                MeetingAnalytics.startTrace("reconnectToMeeting", "")
            }
        }

        fun report(success: Boolean) {
            if (reconnecting) {
                // A tracker that never began reconnecting reports nothing and adds nothing to the
                // count.
                reconnectsCount++
                if (failedConnections.contains("audio")) {
                    // Audio gets its own event only when it is among the failed connections.
                    MeetingAnalytics.logEvent("Mobile App - Meeting audio reconnected", Bundle().apply {
                        putLong("duration", reconnectStartTime?.let { getElapsedSeconds(it) } ?: 0L)
                        putInt("isRetry", if (isRetry) 1 else 0)
                        putString("error", audioError)
                        putInt("success", if (success) 1 else 0)
                    })
                }
                // The general event and the end of the reconnect trace need at least one failed
                // connection other than audio.
                if (failedConnections.any { it != "audio" }) {
                    MeetingAnalytics.logEvent("Mobile App - Reconnected to Meeting", Bundle().apply {
                        putLong("duration", reconnectStartTime?.let { getElapsedSeconds(it) } ?: 0L)
                        putString("network_type_from", startNetworkType.networkTypeName)
                        putString("network_type", networkType.networkTypeName)
                        putInt("isRetry", if (isRetry) 1 else 0)
                        putString("reconnect_reason", getReconnectReason())
                        // Sorted so that the same set always produces the same string, e.g.
                        // "janus, node".
                        putString("failed_connections", failedConnections.sorted().joinToString())
                        putString("janus_server", janusServer)
                        putString("node_server", nodeServer)
                        putString("node_error", nodeError)
                        putString("janus_error", janusError)
                        putString("low_bandwidth_mode", lowBandwidthMode)
                        putString("up_link_low_bandwidth_mode", upLinkLowBandwidthMode)
                        putInt("success", if (success) 1 else 0)
                    })
                    MeetingAnalytics.stopTraceWithResult("reconnectToMeeting", "", success)
                }
            }
        }

        fun onAudioStateChanged(state: ConnectionState, ex: PeerConnectionException?) {
            audioState = state
            // Keeps the first error message; later ones are dropped.
            audioError = audioError ?: ex?.message
            if (!state.isConnected()) {
                // The first disconnect of any kind sets the reason, and later ones do not
                // overwrite it.
                reconnectReason = reconnectReason ?: "audio_disconnect"
                failedConnections.add("audio")
            }
            if (state == ConnectionState.CONNECTING) {
                startReconnect()
            }
        }

        fun onJanusError(error: String?) {
            janusError = janusError ?: error
        }

        fun onJanusStateChanged(state: CallState) {
            janusState = state
            if (state != CallState.STARTED) {
                reconnectReason = reconnectReason ?: "janus_disconnect"
                failedConnections.add("janus")
            }
            if (state == CallState.STARTING || state == CallState.RECONNECTING) {
                startReconnect()
            }
        }

        /**
         * networkDisconnected stays true once set; a switch is any type that differs from the one
         * at creation, or any type at all when that was unknown.
         */
        fun onNetworkTypeChanged(newNetworkType: Int) {
            networkType = newNetworkType
            if (newNetworkType.isNetworkDisconnected()) {
                networkDisconnected = true
            }
            if (startNetworkType == null || newNetworkType != startNetworkType) {
                networkSwitched = true
            }
        }

        fun onNodeError(error: String?) {
            nodeError = nodeError ?: error
        }

        fun onNodeStateChanged(state: CallState) {
            nodeState = state
            if (state != CallState.STARTED) {
                reconnectReason = reconnectReason ?: "node_disconnect"
                failedConnections.add("node")
            }
            if (state == CallState.STARTING || state == CallState.RECONNECTING) {
                startReconnect()
            }
        }
    }

    private fun Int?.isNetworkDisconnected(): Boolean {
        // Null is treated as -1, so an unknown type counts as disconnected.
        return (this ?: -1) < 0
    }

    private val Int?.networkTypeName: String
        get() {
            // Anything but mobile or wifi, null included, is named "offline".
            return when (this) {
                ConnectivityManager.TYPE_MOBILE -> "cellular"
                ConnectivityManager.TYPE_WIFI -> "wifi"
                else -> "offline"
            }
        }

    /**
     * startTime defaults to when the span is created; battery is the last known level at that
     * moment and serves as the span's baseline.
     */
    private data class PeerConnectionInfo(
        val startTime: Long = System.currentTimeMillis(),
        val battery: Int?
    )

    /**
     * time is in whole minutes, rounded up, and batteryDecrease is the final level minus the
     * span's starting level.
     */
    data class VideoInfo(val type: VideoFilterType, val time: Int, val batteryDecrease: Int)
}
