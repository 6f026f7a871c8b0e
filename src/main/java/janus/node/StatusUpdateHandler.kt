/*
 * Follows the same path as ContentInfoHandler for status events: look up the owner's email, map
 * with fromContentStatus, store the content, then subscribe to its events.
 */
package janus.node

import app.meeting.model.ContentStatus

// Content (screen-share) start/stop.
internal class StatusUpdateHandler(
    private val meeting: NodeServerConnection,
) : (ContentStatus) -> Unit {
    override fun invoke(status: ContentStatus) {
        val email = meeting.findAttendeeById(status.ownerId)?.email
        val content = meeting.socketMapper.fromContentStatus(status, email)
        meeting.updateContent(content)
        meeting.subscribeContentEvents(content)
    }
}
