package app.meeting.model

/**
 * A connected remote attendee whose video feed can be subscribed to, built from the node
 * server's attendant list.
 */
data class Attendee(
    val id: Long,
    val maxPins: Long,
    val audioEnabled: Boolean,
    val videoEnabled: Boolean,
    val name: String?
) {
    /** The attendee a subscriber connection is opened for; the same as [id]. */
    val attendeeId: Long get() = id

    /** The Janus feed this attendee publishes, sent by the node server as maxPins. */
    val feedId: Long get() = maxPins

    /** Attendee ids are handed out as attendees join, so they order attendees by joining. */
    val joinOrder: Long get() = id
}
