/*
 * Turns meeting attendees, join requests and video connections into the app's display models. A
 * phone user's name is replaced with a localized caller label unless full names are requested.
 * Video entries are matched to attendees by id to pick up a name and avatar. An entry's connected
 * flag combines the peer state with whether media is being received.
 */
package audio

import com.necam.mobilemeetings.R
import app.meeting.model2.VideoData
import app.meeting.model.Attendant as MeetingAttendee
import app.meeting.model.AttendeeJoinRequest as MeetingAttendeeJoinRequest
import model.Attendee
import model.AttendeeJoinRequest
import resources.ResourcesProvider
import app.meeting2.AttendeeNotification
import app.call.model.ConnectionInfo
import app.janus.model.ConnectionState as PeerConnectionState

class ParticipantMapper(
    private val resourcesProvider: ResourcesProvider,
) {

    /**
     * Only a phone user's notification is copied with the caller label, and only when showFull is
     * false; every other notification, and null, comes back unchanged.
     */
    fun applyCallerName(entity: AttendeeNotification?, showFull: Boolean): AttendeeNotification? =
        entity?.takeIf { it.isPhoneUser && !showFull }?.copy(
        name = resourcesProvider.getString(R.string.phone_caller_name)
    ) ?: entity

    fun mapParticipantsToRecords(list: Collection<MeetingAttendeeJoinRequest>): Collection<AttendeeJoinRequest> =
        list.map { participant ->
            val participantName = participant.attendeeName ?: resourcesProvider.getString(R.string.phone_caller_name)

            AttendeeJoinRequest(
                id = participant.id,
                email = participant.emailAddress,
                name = participantName,
                avatar = participant.imageUrl
            )
        }

    /**
     * The attendee type text "host" or "presenter" maps to its own type, and any other value maps
     * to ATTENDEE. isSelfMuted becomes isAudioMuted, and phone users get the caller label unless
     * showFull is set.
     */
    fun mapParticipantsToModels(
        list: Collection<MeetingAttendee>,
        showFull: Boolean
    ): Collection<Attendee> =
        list.map { participant ->
            Attendee(
                attendantId = participant.attendantId,
                attendantLoginId = participant.attendantLoginId,
                email = participant.email,
                displayName = if (!showFull && participant.isPhoneUser)
                    resourcesProvider.getString(R.string.phone_caller_name)
                else participant.screenName,
                avatarUrl = participant.imageURL,
                attendeeType = when (participant.attendeeType) {
                    "host" -> Attendee.AttendeeType.HOST
                    "presenter" -> Attendee.AttendeeType.PRESENTER
                    else -> Attendee.AttendeeType.ATTENDEE
                },
                isCurrentUser = participant.isCurrentUser,
                hasAudio = participant.hasAudio,
                hasVideo = participant.hasVideo,
                isTalking = participant.isTalking,
                isAudioMuted = participant.isSelfMuted,
                isBroadcastingVideo = participant.isBroadcastingVideo,
                isVideoMuted = participant.isVideoMuted,
                isPhoneUser = participant.isPhoneUser,
                isConnected = participant.isConnected,
                supportsPrivateChat = participant.supportsMeetingPrivateChat,
            )
        }

    /**
     * The output keeps the order of data, and a null mapping result is skipped rather than added.
     */
    fun mapParticipants(
        data: Collection<ConnectionInfo>,
        meetingParticipants: Collection<Attendee>?
    ): Collection<VideoData> =
        buildList {
            data.forEach {
                mapParticipant(it, meetingParticipants)
                    ?.run(::add)
            }
        }

    fun mapParticipant(
        entity: ConnectionInfo?,
        meetingParticipants: Collection<Attendee>?
    ): VideoData? =
        entity?.run {
            // Attendee ids are compared as strings, so attendeeId is converted with toString. With
            // no match, or a null list, the name and avatar become empty strings.
            val extraInfo = meetingParticipants
                ?.find { participant ->
                    participant.attendantId == entity.attendeeId.toString()
                }

            // isConnected needs a CONNECTED or RECONNECTED state and active receiving, so
            // RECONNECTED while not receiving gives false. isFrontFacing is always null here.
            VideoData(
                attendeeId = attendeeId,
                attendeeName = extraInfo?.displayName.orEmpty(),
                avatarUrl = extraInfo?.avatarUrl.orEmpty(),
                videoFeedId = id,
                isOutgoing = isVideoOut,
                videoSink = sink,
                isConnected = state in connectedStates && isReceiving,
                isCameraSwitching = state == PeerConnectionState.SWITCHING,
                isEnabled = isVideoEnabled,
                state = state,
                frameSize = size,
                isFrontFacing = null,
            )
        }

    companion object {
        /**
         * These are the peer states that count as connected for a video entry.
         */
        private val connectedStates = arrayOf(
            PeerConnectionState.CONNECTED,
            PeerConnectionState.RECONNECTED,
        )
    }
}
