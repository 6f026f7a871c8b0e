/*
 * Hands the active talker's video ids to the media server as the enabled set.
 */
package app.janus.events

internal class ActiveTalkerVideoIdsUpdate(
    private val connection: MeetingServerConnection,
    private val videoIds: Collection<Long>
) {
    suspend operator fun invoke() {
        connection.janusServer.setEnabledVideoIds(videoIds)
    }
}
