package janus.node

import app.meeting.model.MaxVideoLimitExceed

class SessionEndHandler(
    private val owner: NodeServerConnection,
) : (MaxVideoLimitExceed) -> Unit {


    override fun invoke(maxVideoLimitExceed: MaxVideoLimitExceed) {
        owner.listener?.onAudioStateChanged(
            true,
            maxVideoLimitExceed.maxWebcams ?: 12
        )
        // Disconnects only when this attendant is the one that exceeded the limit.
        if (maxVideoLimitExceed.attendantId == owner.attendantInfo?.attendantId) {
            owner.listener?.onDisconnected()
        }
    }
}
