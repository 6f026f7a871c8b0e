/*
 * Turns meeting events into MeetingNotification values, each tagged with a NotificationType:
 * talker mode, annotation state, attendee changes, join requests, lock, mute, recording, chat
 * errors, screen share, security restrictions and volume. Each method picks a string resource from
 * the event's case and resolves it through the injected ResourcesProvider, filling in format
 * arguments such as names or counts. Most results carry that localized text as data. The
 * join-request result carries a JoinRequestNotificationData and a clickable view id, and the
 * volume result carries a drawable id. Two methods return null when nothing applies, and the class
 * keeps no state between calls.
 */
package app.notification

import app.meeting.error.MeetingFailureException
import app.meeting.model2.ConnectionState
import app.meeting.model2.MuteAction
import app.meeting.model2.ScreenShareInfo
import app.meeting2.AnnotationNotification
import app.meeting2.AttendeeNotification
import app.notification.domain.JoinRequestNotificationData
import app.notification.domain.MeetingNotification
import app.notification.domain.MeetingNotification.NotificationType
import resources.ResourcesProvider
import com.necam.mobilemeetings.R
import model.AttendeeJoinRequest

/**
 * Only the resources provider is held, so results depend solely on the arguments and the current
 * string resources.
 */
class NotificationMapper(private val resourcesProvider: ResourcesProvider) {

    /**
     * True gives the active-talker text and false the grid text; both are typed VIDEO_MODE.
     */
    fun createActiveTalkerNotification(isActiveTalker: Boolean): MeetingNotification {
        return MeetingNotification(
            type = NotificationType.VIDEO_MODE,
            data = resourcesProvider.getString(
                when (isActiveTalker) {
                    true -> R.string.notify_switched_to_active_talker
                    else -> R.string.notify_switched_to_grid
                }
            )
        )
    }

    /**
     * The when has no else branch, so it must name every case of AnnotationNotification; a new
     * case needs a branch here or this stops compiling.
     */
    fun createAnnotationNotification(notification: AnnotationNotification): MeetingNotification {
        return MeetingNotification(
            type = NotificationType.ANNOTATION,
            data = when (notification) {
                AnnotationNotification.ANNOTATION_SUSPENDED -> {
                    resourcesProvider.getString(R.string.notify_annotation_suspended)
                }
                AnnotationNotification.ANNOTATION_STARTED -> {
                    resourcesProvider.getString(R.string.notify_annotation_started)
                }
                // A failed annotation start is still typed ANNOTATION, not ERROR, unlike the
                // attendee send failure below.
                AnnotationNotification.ANNOTATION_STOPPED_WITH_ERROR -> {
                    resourcesProvider.getString(R.string.notify_annotation_start_error)
                }
            }
        )
    }

    /**
     * Only MESSAGE_SEND_FAILED is typed ERROR; every other attendee event, including a declined
     * join, is typed ATTENDEE_LIST_CHANGE.
     */
    fun createAttendeeNotification(notification: AttendeeNotification): MeetingNotification {
        return MeetingNotification(
            type = if (notification.type == AttendeeNotification.Type.MESSAGE_SEND_FAILED)
                NotificationType.ERROR
            else
                NotificationType.ATTENDEE_LIST_CHANGE,
            data = when (notification.type) {
                // Joined and left insert notification.name into their format; the remaining cases
                // take no argument.
                AttendeeNotification.Type.ATTENDEE_JOINED -> {
                    resourcesProvider.getString(R.string.notify_joined, notification.name)
                }
                AttendeeNotification.Type.ATTENDEE_LEFT -> {
                    resourcesProvider.getString(R.string.notify_left, notification.name)
                }
                AttendeeNotification.Type.MESSAGE_SENT -> {
                    resourcesProvider.getString(R.string.notify_message_sent)
                }
                AttendeeNotification.Type.MESSAGE_SEND_FAILED -> {
                    resourcesProvider.getString(R.string.notify_message_send_failed)
                }
                AttendeeNotification.Type.JOIN_DECLINED -> {
                    resourcesProvider.getString(R.string.join_request_declined)
                }
            }
        )
    }

    fun createE2eeDisabledNotification() =
        MeetingNotification(
            type = NotificationType.E2EE_DISABLED,
            data = resourcesProvider.getString(R.string.toast_e2ee_disabled)
        )

    /**
     * Builds one join-request notification for all pending requests, showing the first request's
     * details and summarizing the count.
     */
    fun createJoinRequestNotification(list: Collection<AttendeeJoinRequest>): MeetingNotification {
        // An empty collection yields a JOIN_REQUEST notification marked remove, with no data,
        // instead of one with details.
        if (list.isEmpty()) {
            return MeetingNotification(
                type = NotificationType.JOIN_REQUEST,
                remove = true
            )
        }
        // The collection is non-empty here, so this always finds an element; for an unordered
        // collection, "first" follows its iteration order.
        val firstJoinRequest = list.toList().firstOrNull()
        // Example: three requests give the first requester's email, name and avatar, plus the
        // multiple-request subtitle formatted with 3; one request uses its own name in the single
        // subtitle, or an empty string if the name is null. The whole collection is passed on as
        // joinRequests, and notification_content is marked clickable.
        return MeetingNotification(
            type = NotificationType.JOIN_REQUEST,
            data = JoinRequestNotificationData(
                email = firstJoinRequest?.email,
                name = firstJoinRequest?.name,
                avatar = firstJoinRequest?.avatar,
                text = if (list.size > 1)
                    resourcesProvider.getString(
                        R.string.join_request_subtitle_multiple,
                        list.size
                    )
                else
                    resourcesProvider.getString(
                        R.string.join_request_subtitle,
                        list.toList().firstOrNull()?.name.orEmpty()
                    ),
                joinRequests = list
            ),
            clickableViews = arrayOf(R.id.notification_content)
        )
    }

    fun createLockNotification(locked: Boolean) =
        MeetingNotification(
            type = NotificationType.LOCK,
            data = resourcesProvider.getString(if (locked) R.string.notify_locked else R.string.notify_unlocked)
        )

    /**
     * A non-null attendeeName selects notify_muted with the requester and then the attendee as
     * arguments; a null one falls back to notify_muted_all with only the requester name.
     */
    fun createMuteStateNotification(action: MuteAction) =
        MeetingNotification(
            type = NotificationType.MUTE_STATE,
            data = action.attendeeName?.let { attendeeName ->
                resourcesProvider.getString(R.string.notify_muted, action.requesterName, attendeeName)
            } ?: resourcesProvider.getString(R.string.notify_muted_all, action.requesterName)
        )

    /**
     * The started and stopped texts share the RECORDING type, so they differ only in their data.
     */
    fun createRecordingNotification(isRecording: Boolean) =
        MeetingNotification(
            type = NotificationType.RECORDING,
            data = when (isRecording) {
                true -> resourcesProvider.getString(R.string.toast_recording_started)
                else -> resourcesProvider.getString(R.string.toast_recording_stopped)
            }
        )

    /**
     * Returns null for a null exception or for any failure type other than the two handled, so
     * callers must allow for no notification. Branch order matters: a private-message failure
     * while not CONNECTED must match the second branch before the third, or it would get the
     * user-left text instead of the no-internet one.
     */
    fun createPrivateChatErrorNotification(
        exception: MeetingFailureException?,
        conferenceState: ConnectionState
    ) = when {
        // A settings update failure is reported as a general ERROR, whatever the connection state.
        exception?.type == MeetingFailureException.FailureType.SECURITY_SETTINGS_UPDATE -> {
            MeetingNotification(
                type = NotificationType.ERROR,
                data = resourcesProvider.getString(R.string.error_settings_not_changed)
            )
        }
        exception?.type == MeetingFailureException.FailureType.PRIVATE_MESSAGE_SEND_FAILED &&
                conferenceState != ConnectionState.CONNECTED -> {
            MeetingNotification(
                type = NotificationType.PRIVATE_CHAT_MESSAGE_ERROR,
                data = resourcesProvider.getString(R.string.error_no_internet)
            )
        }
        // Reached only when connected: the exception detail, or the default username when detail
        // is null, fills the private-user-left text.
        exception?.type == MeetingFailureException.FailureType.PRIVATE_MESSAGE_SEND_FAILED -> {
            val detail = exception?.detail ?: resourcesProvider.getString(R.string.notify_default_username)
            MeetingNotification(
                type = NotificationType.PRIVATE_CHAT_MESSAGE_ERROR,
                data = resourcesProvider.getString(R.string.meeting_chat_private_user_left, detail)
            )
        }
        else -> null
    }

    /**
     * The started flag chooses both the type and the text; the requester name, or the default
     * username when null, is the format argument.
     */
    fun createScreenshareNotification(info: ScreenShareInfo) =
        MeetingNotification(
            type = when (info.screenShareStarted) {
                true -> NotificationType.SCREENSHARE_STARTED
                else -> NotificationType.SCREENSHARE_ENDED
            },
            data = resourcesProvider.getString(
                when (info.screenShareStarted) {
                    true -> R.string.notify_screensharing_started
                    else -> R.string.notify_screensharing_stopped
                },
                info.requesterName ?: resourcesProvider.getString(R.string.notify_default_username)
            )
        )

    /**
     * The combined check must stay first, because either single check would otherwise catch it.
     * Example: (true, false) gives the mic-only text, and (false, false) returns null.
     */
    fun createSecurityRestrictionNotification(disableMic: Boolean, disableCamera: Boolean): MeetingNotification? {
        return when {
            disableMic && disableCamera -> {
                MeetingNotification(
                    type = NotificationType.SECURITY_RESTRICTIONS,
                    data = resourcesProvider.getString(R.string.notify_host_disable_mic_and_camera)
                )
            }
            disableCamera -> {
                MeetingNotification(
                    type = NotificationType.SECURITY_RESTRICTIONS,
                    data = resourcesProvider.getString(R.string.notify_host_disable_camera)
                )
            }
            disableMic -> {
                MeetingNotification(
                    type = NotificationType.SECURITY_RESTRICTIONS,
                    data = resourcesProvider.getString(R.string.notify_host_disable_mic)
                )
            }
            else -> null
        }
    }

    /**
     * Typed ERROR, with the given name inserted into the cannot-mute text.
     */
    fun createMuteErrorNotification(name: String) =
        MeetingNotification(
            type = NotificationType.ERROR,
            data = resourcesProvider.getString(R.string.notification_cannot_mute_user, name)
        )

    /**
     * Unlike the other methods, this puts a drawable resource id in data rather than text:
     * loudspeaker off gives ic_volume_off.
     */
    fun createVolumeNotification(isLoudspeakerOff: Boolean) =
        MeetingNotification(
            type = NotificationType.VOLUME,
            data = when(isLoudspeakerOff) {
                true -> R.drawable.ic_volume_off
                else -> R.drawable.ic_volume_on
            }
        )
}
