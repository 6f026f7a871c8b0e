/*
 * Passes a video-feed limit status straight to the listener as its reached flag and its limit.
 */
package janus.node

import app.meeting.model.MaxVideoFeed

class RoomStatusHandler(
    private val owner: NodeServerConnection,
) : (MaxVideoFeed) -> Unit {

    override fun invoke(maxVideoFeed: MaxVideoFeed) {
        owner.listener?.onAudioStateChanged(
            maxVideoFeed.isLimitReached,
            maxVideoFeed.limit
        )
    }
}
