/*
 * Builds the WebRTC objects for a meeting connection. createClient turns the server's connection
 * info into codec, ICE, encryption and factory settings, then returns an end-to-end-encrypted or
 * plain client that is handed this factory. The create*Connection methods then build publisher,
 * subscriber and audio peer connections from the resulting PeerConfiguration. createClient has to
 * run first for each client: it resets the connection counter and sets the encryption key that
 * every later connection receives. Each connection gets its initial audio/video state before it is
 * registered with the BelmeVan connection, which also receives the client's ICE settings.
 */
package net.evvotec.anymeeting.janus.janus.rtc

import android.content.Context
import app.call.PublisherRtcPeerConnection
import app.call.SipRtcPeerConnection
import app.call.SubscriberRtcPeerConnection
import app.camera.VideoCapturerProvider
import app.belmevan.BelmeVanServerConnection
import app.janus.RtcStatsMapper
import app.logging.LogManager
import app.meeting.model.JanusConnectionInfo
import app.meeting.rtc.randomString
import app.video2.FallbackVideoDecoderFactory
import app.video2.FallbackVideoEncoderFactory
import app.webrtc.ForwardingVideoSink
import app.webrtc.WebRtcConfiguration
import janus.server.JanusWebSocket
import app.meeting.model.Attendee
import app.janus.model.AudioStatus
import app.video.codec.CodecType
import app.janus.model.PeerConfiguration
import app.rtc.model.EncoderConfig
import app.rtc.model.VideoConfig
import janus.VideoSubscribeConfig
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.webrtc.CryptoOptions
import org.webrtc.EglBase
import org.webrtc.Logging
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.JavaAudioDeviceModule

class RtcConnectionFactory(
    private val janus: JanusWebSocket,
    private val belmeVanServerConnection: BelmeVanServerConnection,
    private val appContext: Context,
    eglBaseContext: EglBase.Context,
    private val callStatsMapper: RtcStatsMapper,
    private val environment: String
) {

    /**
     * Numbers the peer connections of the current client; createClient resets it to 0, and
     * nextPeerConnectionId advances it once per connection.
     */
    private var peerConnectionCounter = 0
    private val logger = LogManager.createLogger("RtcConnectionFactory", "Meeting connection")

    /**
     * The capturer provider and codec factories are built once and shared by every client and
     * connection from this factory.
     */
    private val videoCapturerProvider = VideoCapturerProvider(appContext, eglBaseContext)
    private val videoEncoderFactory = FallbackVideoEncoderFactory(eglBaseContext, false)
    private val videoDecoderFactory = FallbackVideoDecoderFactory(eglBaseContext, false)
    /**
     * Read on each createClient call, so a change only affects clients created after it.
     */
    var rtcSettings = WebRtcConfiguration()
    /**
     * Set before createClient. While non-null, clients use VP8, required frame encryption and the
     * E2EE client class.
     */
    var encryptionPassword: String? = null
    /**
     * Shared by every connection created after createClient. It is null without a password or when
     * key derivation failed.
     */
    private var encryptionKey: ByteArray? = null

    /**
     * Post-increment, so with configuration id "X" the first two ids are "PC.X-0" and "PC.X-1".
     */
    private fun nextPeerConnectionId(peerConfiguration: PeerConfiguration): String {
        return "PC." + peerConfiguration.id + '-' + peerConnectionCounter++
    }

    fun createClient(
        connectionChangeListener: JanusRtcListener,
        connectionInfo: JanusConnectionInfo,
        sessionId: Long
    ): BaseRtcConnectionClient = with(connectionInfo) {
        // VP8 is forced whenever a password is set, even if the server asked for another codec.
        val videoCodec = if (encryptionPassword != null) {
            //encrypted meetings always use VP8
            CodecType.VP8
        } else {
            val selectedVideoCodec = connectionInfo.videoCodec

            // Check that the requested video codec is supported
            val supportedCodecs = videoEncoderFactory.supportedCodecs
            supportedCodecs.forEach {
                logger.log("Available codec: ${it.name}: ${it.params}")
            }
            // Case-insensitive substring match on codec names. If H264 is requested and an encoder
            // named "H264" exists, H264 is kept; otherwise the codec falls back to VP8.
            val supportedVideoCodec = supportedCodecs.find {
                it.name.contains(selectedVideoCodec.toString(), ignoreCase = true)
            }
            if (supportedVideoCodec != null) connectionInfo.videoCodec else CodecType.VP8
        }

        // A fixed public STUN server is placed first, ahead of the servers supplied in the
        // connection info.
        val iceServers = mutableListOf(PeerConnection.IceServer("stun:stun.l.google.com:19302"))
            .also { it.addAll(connectionInfo.iceServers) }

        val patchedConnectionInfo = connectionInfo.copy(
            iceServers = iceServers,
            videoCodec = videoCodec
        )

        logger.log("Using codec: ${patchedConnectionInfo.videoCodec}")

        // Software fallback is turned on exactly when hardware codecs are switched off in the
        // settings.
        videoDecoderFactory.setFallbackEnabled(!rtcSettings.useHwCodecs)
        videoEncoderFactory.setFallbackEnabled(!rtcSettings.useHwCodecs)

        //(for e2ee) key passed to the peer connections
        encryptionKey = if (encryptionPassword != null) {
            try {
                // PBKDF2-HMAC-SHA256 with 10000 iterations and a 256-bit output gives a 32-byte
                // key. The salt is the meeting code without hyphens, so everyone using the same
                // password in the same meeting derives the same key.
                val keySpec = PBEKeySpec(
                    encryptionPassword?.toCharArray(),
                    meetingCode.replace("-", "").toByteArray(),
                    10000,
                    256
                )
                val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                factory.generateSecret(keySpec).encoded
            } catch (e: Exception) {
                logger.error("Failed to create e2ee key", e)
                null
            }
        } else null

        //ICE
        val iceTransportsType = if (rtcSettings.iceTransportsRelay) {
            PeerConnection.IceTransportsType.RELAY
        } else {
            PeerConnection.IceTransportsType.NOHOST
        }

        //peerconnection
        val rtcConfig =
            PeerConnection.RTCConfiguration(patchedConnectionInfo.iceServers).also {
                // Candidates are gathered once, not continuously after network changes.
                it.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
                it.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                it.enableDscp = rtcSettings.enableDscp
                it.iceTransportsType = iceTransportsType
                it.cryptoOptions =
                    if (encryptionPassword != null) {
                        //frame encryption on the media plane
                        CryptoOptions.builder().setRequireFrameEncryption(true).createCryptoOptions()
                    } else null
            }

        // The BelmeVan connection gets the same ICE servers, transport type and SDP semantics used
        // by the peer connections.
        belmeVanServerConnection.setIceConfig(
            patchedConnectionInfo.iceServers,
            iceTransportsType,
            rtcConfig.sdpSemantics
        )

        //random session id
        val sessionIdA = "An${randomString(10)}"
        // Restarts connection numbering for the new client, so its ids begin again at 0.
        peerConnectionCounter = 0
        // For example "android:prod:123-456:42:AnXXXXXXXXXX"; meetingCode and attendeeId come from
        // connectionInfo through the enclosing with block.
        val name = "android:$environment:$meetingCode:$attendeeId:$sessionIdA"

        //peerconnectionfactory
        val peerConnectionFactory =
            PeerConnectionFactory.builder().let { factory ->
                val initOptions = PeerConnectionFactory.InitializationOptions.builder(appContext)
                    .createInitializationOptions()
                val options = PeerConnectionFactory.Options()
                val audioErrorLogger = AudioDeviceErrorLogger()

                val audioModule = JavaAudioDeviceModule.builder(appContext)
                    .setUseHardwareAcousticEchoCanceler(rtcSettings.enableHardwareAec)
                    .setUseHardwareNoiseSuppressor(rtcSettings.enableHardwareAec)
                    .setAudioRecordErrorCallback(audioErrorLogger)
                    .setAudioTrackErrorCallback(audioErrorLogger)
                    .createAudioDeviceModule()

                // Global WebRTC initialization has to happen before the factory builder creates
                // the PeerConnectionFactory.
                PeerConnectionFactory.initialize(initOptions)
                Logging.enableLogToDebugOutput(Logging.Severity.LS_ERROR)
                val result = factory.setOptions(options)
                    .setAudioDeviceModule(audioModule)
                    .setVideoDecoderFactory(videoDecoderFactory)
                    .setVideoEncoderFactory(videoEncoderFactory)
                    .createPeerConnectionFactory()
                audioModule?.release()
                return@let result
            }

        //peerconfig
        val peerConfig = PeerConfiguration(
            sessionIdA,
            name,
            sessionId,
            patchedConnectionInfo,
            peerConnectionFactory,
            rtcConfig
        )

        // Initialize config managers
        val videoConfigManager = PublisherConfigManager(patchedConnectionInfo.videoCodec, EncoderConfig(!rtcSettings.useHwCodecs))
        val subscriberConfigManager = SubscriberConfigManager()

        // The client type is chosen by whether a password is set, not by whether key derivation
        // succeeded.
        val client = if (encryptionPassword != null) {
            RtcConnectionClientE2EE(
                peerConfig,
                connectionChangeListener,
                this@RtcConnectionFactory,
                videoConfigManager,
                subscriberConfigManager,
                videoEncoderFactory,
                janus,
                callStatsMapper
            )
        } else {
            RtcConnectionClientFS(
                peerConfig,
                connectionChangeListener,
                this@RtcConnectionFactory,
                videoConfigManager,
                subscriberConfigManager,
                videoEncoderFactory,
                janus,
                callStatsMapper
            )
        }
        client
    }

    internal fun createSubscriberConnection(
        peerConfiguration: PeerConfiguration,
        attendeeId: Long,
        feedId: Long,
        audioEnabled: Boolean,
        videoSubscribeConfig: VideoSubscribeConfig,
        callback: JanusRtcClient,
        muted: Boolean,
        videoDisabled: Boolean,
    ): SubscriberRtcPeerConnection {
        // Builds a subscriber connection flagged as screen share. sendAudioAlways follows
        // audioEnabled, and the current encryption key and a fresh id are used.
        return SubscriberRtcPeerConnection(
            ForwardingVideoSink(),
            attendeeId,
            feedId,
            isScreenShare = true,
            sendAudioAlways = audioEnabled,
            videoSubscribeConfig,
            peerConfiguration,
            encryptionKey,
            nextPeerConnectionId(peerConfiguration),
            callback
        ).apply {
            // audioEnabled=false gives DISABLED no matter what muted is; otherwise muted picks
            // MUTED or UNMUTED.
            audioState = (
                if (audioEnabled) {
                    if (muted) AudioStatus.MUTED else AudioStatus.UNMUTED
                } else AudioStatus.DISABLED
            )
            isVideoEnabled = !videoDisabled
            // Every created connection is registered with BelmeVan after its initial state is set.
            belmeVanServerConnection.onPeerCreated(this)
        }
    }

    internal fun createAttendeeConnection(
        peerConfiguration: PeerConfiguration,
        attendee: Attendee,
        videoSubscribeConfig: VideoSubscribeConfig,
        callback: JanusRtcClient,
        audioStatus: AudioStatus,
        videoEnabled: Boolean,
    ): SubscriberRtcPeerConnection {
        // A regular attendee connection: not a screen share and never forced to send audio. Its
        // audio state is taken from the caller as is.
        val attendeeConnection = SubscriberRtcPeerConnection(
            ForwardingVideoSink(),
            attendeeId = attendee.attendeeId,
            feedId = attendee.feedId,
            isScreenShare = false,
            sendAudioAlways = false,
            videoSubscribeConfig,
            peerConfiguration,
            encryptionKey,
            nextPeerConnectionId(peerConfiguration),
            callback
        ).apply {
            audioState = audioStatus
            isVideoEnabled = videoEnabled
            belmeVanServerConnection.onPeerCreated(this)
        }
        return attendeeConnection
    }

    fun createVideoConnection(
        peerConfiguration: PeerConfiguration,
        videoConfig: VideoConfig,
        callback: JanusRtcClient,
        audioStatus: AudioStatus,
        videoEnabled: Boolean,
        cameraId: String?
    ): PublisherRtcPeerConnection {
        // The publisher gets the shared capturer provider so it can open the chosen camera.
        // setCameraId is applied before registration.
        return PublisherRtcPeerConnection(
            ForwardingVideoSink(),
            videoConfig,
            videoCapturerProvider,
            peerConfiguration,
            callback,
            encryptionKey,
            nextPeerConnectionId(peerConfiguration),
        ).apply {
            audioState = audioStatus
            isVideoEnabled = videoEnabled
            setCameraId(cameraId)
            belmeVanServerConnection.onPeerCreated(this)
        }
    }

    fun createAudioConnection(
        peerConfiguration: PeerConfiguration,
        videoCodecType: CodecType,
        muted: Boolean,
        audioStatus: AudioStatus,
        callback: JanusRtcClient
    ): SipRtcPeerConnection {
        // The SIP audio connection is built without the encryption key, unlike the other
        // connection types.
        return SipRtcPeerConnection(
            peerConfiguration,
            videoCodecType,
            nextPeerConnectionId(peerConfiguration),
            callback,
            muted,
        ).apply {
            audioState = audioStatus
            belmeVanServerConnection.onPeerCreated(this)
        }
    }
}
