/*
 * Holds an optional meeting identifier, email and user name, each defaulting to null.
 */
package app.meeting.code

data class StartMeetingData(val meetingIdentifier: String? = null,
                            val email: String? = null,
                            val userName: String? = null
)
