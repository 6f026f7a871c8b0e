/*
 * An open SdpObserver that only logs: each create or set success goes to debug and each failure
 * goes to error, under a logger copied from the caller's with the given tag placed before that
 * logger's tag.
 */
package net.evvotec.anymeeting.janus.janus.rtc

import app.logging.LogManager
import app.logging.Logger
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal open class SdpLoggingObserver(
    sourceLogger: Logger,
    tag: String
) : SdpObserver {

    private val logger = LogManager.copy(sourceLogger).apply {
        source = "SdpObserverImpl"
        this.tag = "$tag ${this.tag}"
    }

    override fun onCreateSuccess(sdp: SessionDescription) {
        logger.debug("onCreateSuccess ${sdp.type} ${sdp.description}")
    }

    override fun onSetSuccess() {
        logger.debug("onSetSuccess")
    }

    override fun onCreateFailure(error: String?) {
        logger.error("onCreateFailure $error")
    }

    override fun onSetFailure(error: String?) {
        logger.error("onSetFailure $error")
    }
}
