/*
 * Sends media command events to listener callbacks, chosen by the event's type string. Types not
 * listed are ignored.
 */
package janus.node

import app.meeting.model.AttendeeEvent

// Media commands.
internal class CommandHandler(
    private val meeting: NodeServerConnection,
) : (AttendeeEvent) -> Unit {
    override fun invoke(event: AttendeeEvent) {
        when (event.type) {
            "slowlink" -> {
                meeting.listener?.onReset()
            }

            "restart-video-publish" -> {
                meeting.listener?.onAttendeeListRefreshed()
            }

            "request-key-frame" -> {
                meeting.listener?.onRetryRequested()
            }

            "restart-video-play" -> {
                // For screen-share events, the sender id goes through socketMapper.toUserId with
                // false. Otherwise the raw id is used.
                val from =
                    if (event.isScreenShare == true) {
                        meeting.socketMapper.toUserId("${event.fromAttendeeId}", false)
                    } else {
                        event.fromAttendeeId
                    }
                from?.let {
                    // A null isScreenShare is passed as false.
                    meeting.listener?.onLatencyChanged(it, event.isScreenShare ?: false)
                }
            }
        }
    }
}
