/*
 * Reports a meeting client's state changes, signalling events and media statistics as messages
 * sent over a BelmeVanWebSocket. Each public method builds a message through the
 * JanusMessageBuilder and sends it from a coroutine on the shared scope, so calls return before
 * anything is sent. Each message carries the client prefix and meeting code, which joinMeeting
 * sets. Any message sent before joinMeeting carries empty values for both. Several boolean and
 * string fields remember the last reported value, so repeated calls with the same value send
 * nothing.
 */
package app.belmevan

import app.analytics.BelmeVanCreateStatsEvent
import app.analytics.BelmeVanStatsExtra
import app.call.RtcPeerConnection
import app.janus.JanusMessageBuilder
import app.logging.LogManager
import app.meeting.model.AttendantLoginInfo
import app.meeting.model.VideoQuality
import app.meeting.rtc.parseJsonOrNull
import app.stats.MediaStats
import app.video3.PauseReason
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import org.json.JSONObject
import org.webrtc.PeerConnection

@OptIn(ExperimentalStdlibApi::class)
class BelmeVanServerConnection(
    defaultDispatcher: CoroutineDispatcher,
    internal val mapper: JanusMessageBuilder,
    internal val socket: BelmeVanWebSocket,
) {
    private val logger = LogManager.createLogger("BelmeVanServerConnection", "BelmeVan socket")
    private val participantStreams = mutableMapOf<String, List<String>>()
    /**
     * Holds a peer-create message per peer id, stored by onPeerCreated and taken out by sendStats,
     * which sends it just before that peer's first stats payload.
     */
    private val peers = mutableMapOf<String, BelmeVanCreateStatsEvent>()
    /**
     * Stays null until joinMeeting runs; onPeerCreated reads it together with iceConfig.
     */
    private var localAttendee: BelmeVanStatsExtra.StatsAttendee? = null
    private var iceConfig: BelmeVanStatsExtra.StatsConfig? = null
    /**
     * These flags start false and these strings start null, so the first call that reports false
     * or the same null sends nothing.
     */
    private var incomingVideoPaused = false
    private var videoActive = false
    private var elroTroPaused = false
    private var lowBattery = false
    private var cameraOn = false
    private var screenName: String? = null
    private var videoQuality: String? = null
    private var videoLayout: String? = null
    /**
     * The handler logs exceptions thrown inside launched sends, so a failed send does not
     * propagate out of the scope.
     */
    private val scope = CoroutineScope(defaultDispatcher) + CoroutineExceptionHandler { _, e ->
        logger.log("ff stats error", e)
    }

    // Returns the url without its scheme, cut at the first '.'
    private fun stripScheme(url: String): String {
        return try {
            val i = url.indexOf("://")
            val start = if (i < 0) 0 else i + 3
            url.substringBefore('.').substring(start)

        } catch (e: Exception) {
            e.printStackTrace()
            url
        }
    }

    fun pauseIncomingVideo(paused: Boolean, reason: PauseReason?) {
        // The message is sent only when the paused state flips and the reason is LOW_BANDWIDTH.
        // The flag is updated for every reason, so a pause with another reason followed by a
        // low-bandwidth resume still reports "resumed".
        if (incomingVideoPaused != paused && reason == PauseReason.LOW_BANDWIDTH) {
            val text = if (paused) "lowBandwidth: incoming video paused" else "incoming video resumed"
            scope.launch {
                socket.send(mapper.createTextMessage(text, listOf(clientPrefix), meetingCode))
            }
        }

        incomingVideoPaused = paused
    }

    /**
     * Starts as "NS" until joinMeeting replaces it with "NS." plus the stripped url; it is used
     * only in the connect message.
     */
    internal var namespacePrefix = "NS"
    fun pauseElroTro(paused: Boolean, reason: PauseReason) {
        // This follows the same flip-and-reason rule as pauseIncomingVideo, applied to the
        // outgoing video flag.
        if (elroTroPaused != paused && reason == PauseReason.LOW_BANDWIDTH) {
            val text = if (paused) "lowBandwidth: outgoing video paused" else "outgoing video resumed"
            scope.launch {
                socket.send(mapper.createTextMessage(text, listOf(clientPrefix), meetingCode))
            }
        }

        elroTroPaused = paused
    }

    /**
     * Starts as "JS" until setJanusEndpoint sets it; both Janus event methods use it as the
     * message prefix.
     */
    private var janusPrefix = "JS"
    fun connect() {
        socket.reconnect()
    }

    fun sendStats(stats: MediaStats) {
        scope.launch {
            val messages = mapper.buildStatsMessages(
                stats,
                participantStreams,
                clientPrefix,
                meetingCode
            )
            // When a peer has a stored create message, it is removed and sent ahead of the
            // payload, so it goes out at most once and always precedes its stats.
            for ((peerId, payload) in messages) {
                peers.remove(peerId)?.let { socket.send(it) }
                socket.send(payload)
            }
        }
    }

    fun setJanusEndpoint(url: String, instanceId: String) {
        // The instanceId argument plays no part in the prefix.
        janusPrefix = "JS.${stripScheme(url)}"
    }

    fun setMeetingVideoQuality(videoQuality: VideoQuality) {
        val qualityStr = videoQuality.name.lowercase()
        // Comparison uses the lowercased enum name; the stored value starts null, so the first
        // call always sends.
        if (qualityStr == this.videoQuality) return
        scope.launch {
            socket.send(
                mapper.createTextMessage(
                    "video quality: $qualityStr",
                    listOf(clientPrefix),
                    meetingCode
                )
            )

        }
        this.videoQuality = qualityStr
    }

    internal var clientPrefix = ""
    fun joinMeeting(
        url: String,
        attendee: AttendantLoginInfo,
        meetingCode: String
    ) {
        localAttendee = BelmeVanStatsExtra.StatsAttendee(
            attendee.attendantName,
            attendee.attendantEmail,
            attendee.attendantType == "host"
        )
        // Both prefixes are rebuilt on every call, but the connect message below goes out only
        // when the meeting code differs from the stored one.
        clientPrefix = "C.${attendee.attendantId}"
        namespacePrefix = "NS.${stripScheme(url)}"
        if (meetingCode != this.meetingCode) {
            this.meetingCode = meetingCode
            scope.launch {
                socket.send(
                    mapper.createConnectMessage(
                        namespacePrefix,
                        clientPrefix,
                        this@BelmeVanServerConnection.meetingCode
                    )
                )
            }
        }
    }

    fun setIceConfig(
        iceServers: List<PeerConnection.IceServer>,
        iceTransportPolicy: PeerConnection.IceTransportsType,
        sdpSemantics: PeerConnection.SdpSemantics
    ) {
        val iceServersStats = ArrayList<BelmeVanStatsExtra.StatIceServers>(iceServers.size)
        for (iceServer in iceServers) {
            // Only the first URL of each server is recorded, so each server must have at least one
            // URL or first() throws.
            iceServersStats += BelmeVanStatsExtra.StatIceServers(
                iceServer.uri,
                iceServer.urls.first(),
                iceServer.username,
                iceServer.password
            )

        }

        iceConfig = BelmeVanStatsExtra.StatsConfig(
            iceServersStats,
            iceTransportPolicy.name,
            sdpSemantics.name
        )
    }

    fun sendSdpOffer(sdp: String?) {
        // A non-null offer connects the socket with it; a null offer turns sending off instead.
        if (sdp != null) {
            socket.connect(sdp)

        } else {
            socket.disableSending()
        }
    }

    fun disconnect() {
        socket.disconnect()
    }

    fun forceActiveTalker() {
        scope.launch {
            socket.send(
                mapper.createTextMessage(
                    "lowBandwidth: forced active talker",
                    listOf(clientPrefix),
                    meetingCode
                )
            )
        }
    }

    fun setActiveTalkerVideo(active: Boolean) {
        val modeText = if (active) "video: active talker" else "video: grid"
        // The layout text is stored even when it is not sent, so setLocalVideoActive can send it
        // later.
        videoLayout = modeText
        if (videoActive) {
            scope.launch {
                socket.send(mapper.createTextMessage(modeText, listOf(clientPrefix), meetingCode))
            }
        }
    }

    internal var meetingCode: String = ""
    fun setLowBattery(lowBattery: Boolean) {
        // The message and the stored value change only on a flip, so repeated calls with the same
        // value are ignored.
        if (this.lowBattery != lowBattery) {
            scope.launch {
                val text = if (lowBattery) "low battery: on" else "low battery: off"
                socket.send(mapper.createTextMessage(text, listOf(clientPrefix), meetingCode))
            }

            this.lowBattery = lowBattery
        }
    }

    fun logVideoDisabled(disabled: Boolean) {
        // Only true sends a message, and there is no check for repeats, so each true call sends
        // "video: off" again.
        if (disabled) {
            scope.launch {
                socket.send(mapper.createTextMessage("video: off", listOf(clientPrefix), meetingCode))
            }
        }
    }

    fun notifyReceiveJanusEvent(eventName: String, type: String?, data: JSONObject?) {
        scope.launch {
            socket.send(
                mapper.createEventMessage(
                    janusPrefix,
                    clientPrefix,
                    meetingCode,
                    type,
                    eventName,
                    data
                )
            )
        }
    }

    fun notifySendJanusEvent(event: String, type: String?, data: String) {
        scope.launch {
            // The data string is parsed into JSON before the request message is built.
            socket.send(
                mapper.createRequestMessage(
                    janusPrefix,
                    clientPrefix,
                    meetingCode,
                    type,
                    event,
                    parseJsonOrNull(data)
                )
            )
        }
    }

    fun onAppVisible(visible: Boolean) {
        scope.launch {
            val text = if (visible) "app moved to foreground" else "app moved to background"
            socket.send(mapper.createTextMessage(text, listOf(clientPrefix), meetingCode))
        }
    }

    fun onCameraEnabled(enabled: Boolean) {
        // cameraOn starts false, so an initial false call sends nothing and an initial true sends
        // "unmute video".
        if (cameraOn != enabled) {
            scope.launch {
                val text = if (enabled) "unmute video" else "mute video"
                socket.send(mapper.createTextMessage(text, listOf(clientPrefix), meetingCode))
            }

            cameraOn = enabled
        }
    }

    fun setLocalVideoActive(active: Boolean) {
        // A message is sent only on the switch from inactive to active, and it repeats the stored
        // layout; nothing is sent if no layout has been set yet.
        if (videoActive != active && active) {
            val modeText = videoLayout
            scope.launch {
                modeText?.let {
                    socket.send(mapper.createTextMessage(it, listOf(clientPrefix), meetingCode))
                }
            }
        }
        videoActive = active
    }

    fun onNetworkChanged(isWifi: Boolean) {
        scope.launch {
            val text = if (isWifi) "network: wifi" else "network: cellular"
            socket.send(mapper.createTextMessage(text, listOf(clientPrefix), meetingCode))
        }
    }

    fun onPeerCreated(peer: RtcPeerConnection) {
        scope.launch {
            // A null result stores nothing, and sendStats then sends that peer's stats without a
            // create message.
            mapper.createPeerCreateMessage(peer, clientPrefix, localAttendee, iceConfig, meetingCode)?.let {
                peers[peer.peerId] = it
            }
        }
    }

    fun onScreenChanged(screen: String?) {
        if (screenName != screen) {
            scope.launch {
                // A null screen is reported as the app moving to the background; a change from one
                // screen name to another reports the new screen.
                val text = screen?.let { "opened screen: $it" } ?: "app moved to background"
                socket.send(
                    mapper.createTextMessage(
                        text,
                        listOf(clientPrefix),
                        meetingCode
                    )
                )
            }

            screenName = screen
        }
    }
}
