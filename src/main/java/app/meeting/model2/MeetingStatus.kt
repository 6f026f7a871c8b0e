/*
 * Plain enum with no data, with one constant for each meeting state the server reports.
 */
package app.meeting.model2

/**
 * State of a meeting as the server reports it before joining.
 */
enum class MeetingStatus {
    NONE,
    NOT_STARTED,
    LOCKED,
    ACTIVE,
    COMPLETED,
    ARCHIVED
}
