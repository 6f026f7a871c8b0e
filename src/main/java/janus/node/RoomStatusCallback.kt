/*
 * Reports the video-feed limit to the listener and ignores errors; a null result means not
 * reached, with a null limit.
 */
package janus.node

import app.meeting.model.MaxVideoFeed

class RoomStatusCallback(
    private val owner: NodeServerConnection,
) : (MaxVideoFeed?, Throwable?) -> Unit {

    override fun invoke(maxVideoFeed: MaxVideoFeed?, throwable: Throwable?) {
        owner.listener?.onAudioStateChanged(
            maxVideoFeed?.isLimitReached ?: false,
            maxVideoFeed?.limit
        )
    }
}
