/*
 * Describes one in-meeting notification: its type, an optional payload, optional clickable view
 * ids, and whether it removes a notification rather than shows one.
 */
package app.notification.domain

data class MeetingNotification(
        val type: NotificationType,
        val data: Any? = null,
        val clickableViews: Array<Int>? = null,
        val remove: Boolean = false
) {
    /**
     * Equality compares only type and data; clickableViews and remove are ignored, so a remove
     * notification with no data equals a plain one of the same type.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MeetingNotification

        if (type != other.type) return false
        if (data != other.data) return false

        return true
    }

    /**
     * Hashes the same two fields that equals compares, using 0 for null data, so equal
     * notifications hash alike.
     */
    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + (data?.hashCode() ?: 0)
        return result
    }

    /**
     * The type is the key addNotification uses to replace an earlier pending notification of the
     * same kind.
     */
    enum class NotificationType {
        SECURITY_RESTRICTIONS,
        SCREENSHARE_STARTED,
        SCREENSHARE_ENDED,
        ATTENDEE_LIST_CHANGE,
        ANNOTATION,
        MUTE_STATE,
        LOCK,
        RECORDING,
        E2EE_DISABLED,
        JOIN_REQUEST,
        VOLUME,
        VIDEO_MODE,
        PAGINATION,
        ERROR,
        CHAT_MESSAGE,
        PRIVATE_CHAT_MESSAGE_ERROR,
        MESSAGE_TO_WAITING_ROOM,
        OTHER
    }
}
