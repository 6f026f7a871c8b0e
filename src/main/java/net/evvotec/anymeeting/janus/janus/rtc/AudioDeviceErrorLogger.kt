/*
 * Receives WebRTC's recording and playback audio device error callbacks and writes each one as an
 * error log entry. Each entry is the callback name followed by its arguments: the start-error code
 * and message, or just the message. Nothing else happens, so no state changes and nothing is
 * rethrown. Null arguments appear as "null" in the text.
 */
package net.evvotec.anymeeting.janus.janus.rtc

import app.logging.LogManager
import app.logging.Logger
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * This class is an implementation of [JavaAudioDeviceModule.AudioTrackErrorCallback] and
 * [JavaAudioDeviceModule.AudioRecordErrorCallback] for logging.
 */
internal class AudioDeviceErrorLogger :
    JavaAudioDeviceModule.AudioRecordErrorCallback,
    JavaAudioDeviceModule.AudioTrackErrorCallback {
    /**
     * Every callback writes through this one logger, so all audio device errors share one source
     * and category.
     */
    private val logger: Logger = LogManager.getLogger("AudioDeviceErrorsCallback", "Media connection")

    override fun onWebRtcAudioRecordInitError(p0: String?) {
        logger.error("onWebRtcAudioRecordInitError $p0")
    }

    override fun onWebRtcAudioRecordStartError(
        p0: JavaAudioDeviceModule.AudioRecordStartErrorCode?,
        p1: String?
    ) {
        logger.error("onWebRtcAudioRecordStartError $p0 $p1")
    }

    override fun onWebRtcAudioRecordError(p0: String?) {
        logger.error("onWebRtcAudioRecordError $p0")
    }

    override fun onWebRtcAudioTrackInitError(p0: String?) {
        logger.error("onWebRtcAudioTrackInitError $p0")
    }

    override fun onWebRtcAudioTrackStartError(
        p0: JavaAudioDeviceModule.AudioTrackStartErrorCode?,
        p1: String?
    ) {
        logger.error("onWebRtcAudioTrackStartError $p0 $p1")
    }

    override fun onWebRtcAudioTrackError(p0: String?) {
        logger.error("onWebRtcAudioTrackError $p0")
    }
}
