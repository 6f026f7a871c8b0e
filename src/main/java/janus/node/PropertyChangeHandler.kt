/*
 * Handles a partial attendee property according to its type name. isTalking and connectivity
 * values are written onto the stored attendee and the list is resynced, while a reaction becomes a
 * listener notification. Unknown types are ignored.
 */
package janus.node

import app.meeting.model.AttendeePartialProperty
import app.meeting.model.Connectivity

// Partial attendant property updates: isTalking, currentReaction, connectivity.
internal class PropertyChangeHandler(
    private val meeting: NodeServerConnection,
) : (AttendeePartialProperty) -> Unit {
    override fun invoke(property: AttendeePartialProperty) {
        when (property.type) {
            "isTalking" -> {
                // For this type the value must be a Boolean, because the hard cast throws
                // otherwise. An unknown attendee id changes nothing.
                meeting.findAttendeeById(property.attendantId)?.let { att ->
                    att.isTalking = property.value as Boolean
                    meeting.syncAttendees()
                }
            }

            "currentReaction" -> {
                // Here the value uses a safe cast, so a value that is not a String becomes null. A
                // null result from emojiResponse means no listener call.
                val reaction =
                    meeting.socketMapper.emojiResponse(
                        property.attendantId,
                        property.screenName,
                        property.value as? String,
                    )
                reaction?.let { meeting.listener?.onSessionInfoChanged(it) }
            }

            "connectivity" -> {
                // The raw value is mapped into Connectivity; a null result skips the update.
                val status =
                    meeting.socketMapper.deserialize(
                        property.value,
                        Connectivity::class.java,
                    )
                // Deserializing runs before the attendee lookup, so it happens even for ids that
                // are not stored.
                status?.let { s ->
                    meeting.findAttendeeById(property.attendantId)?.let { att ->
                        att.connectivity = s
                        meeting.syncAttendees()
                    }
                }
            }
        }
    }
}
