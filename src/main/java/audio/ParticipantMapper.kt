package audio

import com.necam.mobilemeetings.R
import app.meeting.model2.VideoData
import meeting.MeetingAttendee
import meeting.MeetingAttendeeJoinRequest
import model.Attendee
import model.AttendeeJoinRequest
import resources.ResourcesProvider
import app.meeting2.AttendeeNotification
import video.ConnectionInfo
import video.PeerConnectionState

class ParticipantMapper(
    private val resourcesProvider: ResourcesProvider,
) {

    fun applyCallerName(entity: AttendeeNotification?, showFull: Boolean): AttendeeNotification? =
        entity?.takeIf { it.isPhoneUser && !showFull }?.copy(
        displayName = resourcesProvider.getString(R.string.phone_caller_name)
    ) ?: entity

    fun mapParticipantsToRecords(list: Collection<MeetingAttendeeJoinRequest>): Collection<AttendeeJoinRequest> =
        list.map { participant ->
            val participantName = participant.attendeeName ?: resourcesProvider.getString(R.string.phone_caller_name)

            AttendeeJoinRequest(
                attendantId = participant.id,
                attendantLoginId = participant.emailAddress,
                displayName = participantName,
                avatarUrl = participant.imageUrl
            )
        }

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
                avatarUrl = participant.imageUrl,
                role = when (participant.attendeeType) {
                    "host" -> Attendee.AttendeeType.HOST
                    "presenter" -> Attendee.AttendeeType.PRESENTER
                    else -> Attendee.AttendeeType.ATTENDEE
                },
                isMyself = participant.isCurrentUser,
                canShareFile = participant.fileShare,
                canBroadcastVideo = participant.hasVideo,
                isTalking = participant.isTalking,
                isMicrophoneMuted = participant.isSelfMuted,
                isCameraActive = participant.isBroadcastingVideo,
                isCameraAllowed = participant.isVideoMuted,
                isPhoneUser = participant.isPhoneUser,
                isOnline = participant.isConnected,
                isMeetingPrivateChatSupported = participant.isMeetingPrivateChatSupported,
            )
        }

    fun mapParticipants(
        data: Collection<ConnectionInfo>,
        meetingParticipants: Collection<Attendee>?
    ): Collection<VideoData> =
        buildList {
            data.forEach {
                // Entries that map to null are skipped, so the result can be shorter than the
                // input.
                mapParticipant(it, meetingParticipants)
                    ?.run(::add)
            }
        }

    fun mapParticipant(
        entity: ConnectionInfo?,
        meetingParticipants: Collection<Attendee>?
    ): VideoData? =
        entity?.run {
            val extraInfo = meetingParticipants
                ?.find { participant ->
                    participant.attendantId == entity.uuid.toString()
                }

            VideoData(
                uuid = uuid,
                magnetUri = magnetUri,
                displayName = extraInfo?.displayName.orEmpty(),
                avatarUrl = extraInfo?.avatarUrl.orEmpty(),
                isMuted = isMuted,
                isCameraDisabled = isCameraDisabled,
                isConnected = connectionState in connectedStates && isActive,
                useVirtualBackground = useVirtualBackground,
                renderTakeoverCanvasType = renderTakeoverCanvasType,
                connectionState = connectionState,
                wasConnected = wasConnected,
                isTalking = isTalking,
            )
        }

    companion object {
        private val connectedStates = arrayOf(
            PeerConnectionState.CONNECTED,
            PeerConnectionState.RECONNECTED,
        )
    }
}
