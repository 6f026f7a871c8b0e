/*
 * Immutable value holding one participant's identity, optional email and avatar, and flags for
 * media, speaking, role and connection state.
 */
package app.attendee

data class AttendeeItem(
    val id: String,
    val name: String,
    val email: String?,
    val avatar: String?,
    val isAudioMuted: Boolean,
    val isVideoMuted: Boolean,
    val isSharingScreen: Boolean,
    val isTalking: Boolean,
    val isHost: Boolean,
    val isCurrentUser: Boolean,
    val isPhoneUser: Boolean,
    val isConnected: Boolean
)
