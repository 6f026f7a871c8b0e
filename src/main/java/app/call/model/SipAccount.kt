package app.call.model

import app.janus.model.PeerConfiguration
import app.meeting.model.JanusConnectionInfo

/**
 * The SIP side of a meeting connection, read from its connection info: the call goes to the
 * meeting's phone conference (callee) on the SIP server, and registers this attendee there.
 */
class SipAccount(info: JanusConnectionInfo) {
    val user: String = info.callee
    val domain: String = info.sipServer
    val identity: String = "${info.attendeeId}@${info.sipServer}"
    val isHost: Boolean = info.host
    val alid: Long? = info.attendeeLoginId
    val attendeeId: Long = info.attendeeId
    /** The video room the SIP audio is attached to: the conference's room id. */
    val participantId: Long = info.conferenceUserId
}

/** The SIP account of the connection this configuration belongs to. */
val PeerConfiguration.sipAccount: SipAccount
    get() = SipAccount(connectionInfo)
