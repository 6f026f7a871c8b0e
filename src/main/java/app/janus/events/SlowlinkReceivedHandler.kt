/*
 * Calls janusServer.releaseRtc on a slowlink report; unlike the other handlers, its invoke doesn't
 * suspend.
 */
package app.janus.events

internal class SlowlinkReceivedHandler(private val connection: MeetingServerConnection) {
    operator fun invoke() {
        connection.janusServer.releaseRtc()
    }
}
