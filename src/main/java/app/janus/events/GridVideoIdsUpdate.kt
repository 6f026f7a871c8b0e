/*
 * Passes the grid's video id list to the media server as the enabled videos.
 */
package app.janus.events

internal class GridVideoIdsUpdate(
    private val connection: MeetingServerConnection,
    private val videoIds: List<Long>
) {
    suspend operator fun invoke() {
        connection.janusServer.setEnabledVideoIds(videoIds)
    }
}
