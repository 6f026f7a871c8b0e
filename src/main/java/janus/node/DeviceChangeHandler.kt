/*
 * Forwards each meeting title unchanged to the owner's listener, if one is set.
 */
package janus.node

import app.meeting.model.MeetingTitle

class DeviceChangeHandler(
    private val owner: NodeServerConnection,
) : (MeetingTitle) -> Unit {

    override fun invoke(meetingTitle: MeetingTitle) {
        owner.listener?.onMeetingTitleChanged(meetingTitle)
    }

}
