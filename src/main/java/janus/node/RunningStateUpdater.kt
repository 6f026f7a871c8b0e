/*
 * Sets the stored room content to recording RUNNING through the socket mapper, hands the result to
 * the owner, then posts a notice naming the requester.
 */
package janus.node

import app.meeting.model.Content
import app.meeting.model.ContentShortInfo
import app.meeting.model.RecordingStatus
import app.meeting.model.ScreenShareStatus

class RunningStateUpdater(private val owner : NodeServerConnection, private val roomInfo: Content) : (ContentShortInfo) -> Unit {
    override fun invoke(it: ContentShortInfo) {
        owner.updateContent(
            owner.socketMapper.withStatus(
                roomInfo,
                RecordingStatus.RUNNING
            )
        )
        // The notice follows the content update and carries the flag true.
        owner.notifyServerNotice(
            ScreenShareStatus(
                it.requesterName,
                true
            )
        )
    }

}
