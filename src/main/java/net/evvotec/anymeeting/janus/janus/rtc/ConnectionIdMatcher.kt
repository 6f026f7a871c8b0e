/*
 * Predicate that matches a subscriber connection whose attendee id equals the stored id.
 */
package net.evvotec.anymeeting.janus.janus.rtc

import app.call.SubscriberRtcPeerConnection

internal class ConnectionIdMatcher(private val connectionId: Long) : (SubscriberRtcPeerConnection) -> Boolean {

    override fun invoke(it: SubscriberRtcPeerConnection) = it.attendeeId == connectionId
}
