/*
 * Passes a possibly null content status to janusServer, together with whether the config has video
 * content pause reasons.
 */
package app.janus.events

import app.meeting.model.Content

internal class ContentStatusChangedHandler(
    private val connection: MeetingServerConnection,
    private val content: Content?
) {
    suspend operator fun invoke() {
        connection.janusServer.onContentStatusChanged(content, connection.config.hasVideoContentPauseReasons())
    }
}
