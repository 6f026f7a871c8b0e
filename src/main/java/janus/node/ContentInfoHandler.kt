/*
 * Finds the content owner's email in the attendee list, maps the content info with it, stores the
 * result, then subscribes to its events.
 */
package janus.node

import app.meeting.model.ContentInfo

// Screen-share / content info.
internal class ContentInfoHandler(
    private val meeting: NodeServerConnection,
) : (ContentInfo) -> Unit {
    override fun invoke(contentInfo: ContentInfo) {
        // An unknown owner gives a null email, which still goes to the mapper.
        val email = meeting.findAttendeeById(contentInfo.ownerId)?.email
        val content = meeting.socketMapper.fromContentInfo(contentInfo, email)
        meeting.updateContent(content)
        meeting.subscribeContentEvents(content)
    }
}
