/*
 * The closed set of meeting services a calendar link can be classified as; a new service needs a
 * new constant.
 */
package app.meeting

/**
 * The conferencing product behind a calendar event's meeting link; OTHER for anything unrecognised.
 */
enum class ExternalMeetingType {
    ANYMEETING,
    BLUE_MEET,
    BLUE_JEANS,
    GOOGLE_MEET,
    GO_TO_MEETING,
    ONLINE_MEETING,
    PHONE,
    TEAMS,
    WEBEX,
    ZOOM,
    OTHER
}
