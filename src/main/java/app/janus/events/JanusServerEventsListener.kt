/*
 * Receives callbacks from the Janus server connection and acts on the shared
 * MeetingServerConnection. When the call starts it opens the WebRTC session, and on errors or dead
 * sessions it schedules reconnects. It forwards stats, raw events and connection states to the
 * node server and posts states into the connection's observable values. One reconnect counter is
 * shared by these callbacks: it is reset on start and raised before each reconnect.
 */
package app.janus.events

import app.call.model.ConnectionInfo
import app.janus.model.ConnectionState
import app.janus.model.ConnectionType
import app.meeting2.CallState
import app.stats.MediaStats
import app.stats.MediaStatsAudioOut
import app.stats.MediaStatsVideoIn
import janus.server.JanusServerConnection
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.pow

internal class JanusServerEventsListener(private val connection: MeetingServerConnection) :
    JanusServerConnection.Listener {
    /**
     * Sets the backoff exponent and counts reconnects since the last STARTED state.
     */
    private var reconnectAttempts = 0

    override fun onCallStateChanged(callState: CallState) {
        if (callState == CallState.STARTED) {
            reconnectAttempts = 0
            val scope = connection.scope
            // Nothing is launched if the scope is null. The session starts with the configured mic
            // mute before media settings and video quality are applied, so those calls act on the
            // new session. Any exception is logged, not rethrown.
            scope?.launch {
                try {
                    connection.janusServer
                        .startWebRtcSession(connection.config.micMute)
                    val mediaSettings = connection.sessionInfo.value
                    connection.janusServer.setMediaConfig(mediaSettings)
                    connection.refreshVideoQuality()
                } catch (ex: Exception) {
                    connection.logger.error(
                        "Reconnect failed",
                        ex
                    )
                }
            }
        } else if (callState == CallState.ERROR) {
            val scope2 = connection.scope
            // With 0 attempts the delay is 1000 ms and after 3 it is 8000 ms. From 5 attempts on,
            // 32000 is capped to 30000.
            scope2?.launch {
                // Exponential backoff, capped at 30 seconds
                val reconnectDelay = (1000 * 2.0.pow(
                    reconnectAttempts.toDouble()
                ).toLong()).coerceAtMost(30000L)
                connection.logger.info(
                    "Schedule reconnect in " + reconnectDelay
                )
                delay(reconnectDelay)
                // Reconnects only if the coroutine was not cancelled during the wait and the call
                // state has since become STARTED. Otherwise the attempt is dropped without
                // counting.
                if (isActive && connection.callState
                        .getValue() === CallState.STARTED
                ) {
                    reconnectAttempts++
                    connection.janusServer.reconnectSocket()
                }
            }
        }
        // Every call state is posted, not only STARTED and ERROR.
        connection.localCallState.postValue(callState)
    }

    override fun onStatsUpdated(userId: Long, userCallbackType: Int) {
        // Per-user stats callbacks are relayed as slow-link notices, with the callback type as the
        // second value.
        connection.nodeServer.notifySlowLink(userId, userCallbackType)
    }

    override fun onEvent(request: String, payload: Any?) {
        connection.nodeServer.sendRawEvent(request, payload)
    }

    override fun onConnectionsUpdated(connectionsInfo: List<ConnectionInfo>) {
        connection.attendeeRequests.updateVideoUserIds(connectionsInfo)
    }

    override fun onMediaStateChanged(
        type: ConnectionType,
        connectionState: ConnectionState,
        isRetry: Boolean
    ) {
        when (type) {
            ConnectionType.SIP -> connection.connectionState
                .postValue(connectionState)

            ConnectionType.AUDIO -> {
                // When audio is connected this takes the mic mute setting. Otherwise it is true on
                // a first attempt and false on a retry.
                val videoDesired =
                    if (connectionState.isConnected()) connection.config.micMute else !isRetry
                val value = connection.localParticipant.value
                // A null or unconnected local participant counts as video off, which forces the
                // muted audio flag.
                val videoOn = value?.state?.isConnected() ?: false
                val muteAudioMessage = !videoOn || connection.config.audioMute
                connection.nodeServer.notifyAudioConnectionState(
                    connectionState,
                    videoDesired,
                    muteAudioMessage,
                    connection.config.micVolume,
                    connection.config.playPrompt
                )
                // The display name is synced only once audio reaches CONNECTED, and only if a
                // scope exists.
                if (connectionState === ConnectionState.CONNECTED) {
                    val scope = connection.scope
                    scope?.launch { connection.syncDisplayNameSuspend() }
                }
            }

            ConnectionType.VIDEO_OUT -> connection.nodeServer.notifyVideoConnectionState(connectionState)
        }
    }

    override fun onStatsReceived(stats: MediaStats) {
        var count = 0
        val attendees = connection.attendees.value
        for (mediaStatsItem in stats.items) {
            if (mediaStatsItem is MediaStatsAudioOut) {
                // With 4 attendees the value is 3, and with no attendee list it is 0.
                count = if (attendees != null) attendees.size else 1
                mediaStatsItem.attendeeSize = count - 1
            } else if (mediaStatsItem is MediaStatsVideoIn) {
                // The screen name comes from the attendee whose id parses to the same number. No
                // match or no list gives an empty name.
                val attendeeInfo = attendees?.firstOrNull {
                    it.attendantId.toLongOrNull() == mediaStatsItem.attendeeId
                }
                mediaStatsItem.displayname = attendeeInfo?.screenName ?: ""
            }
        }
        // Items are filled in before the stats are sent and posted, so both receivers see sizes
        // and names.
        connection.nodeServer.sendStats(stats)
        connection.reactionEvent.postValue(stats)
        // A single incoming video that loses more than 15% of its packets is reported
        val videoIns = stats.items.filterIsInstance<MediaStatsVideoIn>()
        // This applies only when exactly one video-in item exists. For example, 16% loss sends a
        // notice and 15% does not.
        if (videoIns.size == 1) {
            val singleVideoStats = videoIns.firstOrNull()
            if ((
                        if (singleVideoStats != null) singleVideoStats.packetsLostPct else 0
                        ) > 15
            ) {
                val badVideoStats =
                    stats.items.firstOrNull { it is MediaStatsVideoIn } as? MediaStatsVideoIn
                // With a single video-in item this is the item checked above. The notice carries
                // its attendee id and lost packet count.
                val badVideo =
                    badVideoStats?.let { Pair(it.attendeeId, it.packetsLost) } ?: return
                connection.nodeServer.notifySlowLink(
                    badVideo.first,
                    badVideo.second
                )
            }
        }
    }

    override fun onConnectionStateChanged(connectionState: ConnectionState) {
        connection.connectionStatus.postValue(connectionState)
    }

    override fun onSessionReset() {
        // A session reset is signalled by posting true to the simulcast slow-link value.
        connection.simulcastSlowLink.postValue(true)
    }

    override fun onJanusSessionDead(sessionId: Long) {
        val scope = connection.scope
        scope?.launch {
            // Reconnects only when destroying the dead session reports success. The attempt then
            // counts toward the next error backoff delay.
            if (!connection.janusServer.destroyWebRtcSession(sessionId)) {
                return@launch
            }
            reconnectAttempts++
            connection.janusServer.reconnectSocket()
        }
    }
}
