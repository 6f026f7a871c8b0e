/*
 * Selects the active talker on the media server; missing or non-numeric ids become null.
 */
package app.janus.events

internal class ActiveTalkerUpdate(
    private val connection: MeetingServerConnection,
    private val talkerId: String?
) {
    suspend operator fun invoke() {
        connection.janusServer.setSelectedConnectionId(talkerId?.toLongOrNull())
    }
}
