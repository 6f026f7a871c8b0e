package janus.node

import app.meeting.model.MaxVideoLimitExceed

class SessionEndHandler(
    private val owner: NodeServerConnection,
) : (MaxVideoLimitExceed) -> Unit {


    override fun invoke(maxVideoLimitExceed: MaxVideoLimitExceed) {
        owner.listener?.onAudioStateChanged(
            true,
            maxVideoLimitExceed.exceededByAttendantId ?: 12
        )
        // Disconnects only when maxWebcams equals this attendant's id.
        if (maxVideoLimitExceed.maxWebcams == owner.getAttendantInfo()?.attendantId) {
            owner.listener?.onDisconnected()
        }
    }
}
