/*
 * Watches the annotation data channel and logs every state change. Each time the channel reports
 * OPEN, it cancels any pending job on the owning AnnotationTool and starts one that waits 1000 ms
 * on the IO dispatcher before setting CONNECTED.
 */
package app.rtc.connection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.DataChannel
import app.janus.model.ConnectionState

internal class DataChannelObserver(private val owner: AnnotationTool) : DataChannel.Observer {

    override fun onStateChange() {
        owner.logger.log("DataChannel onStateChange: ${owner.dataChannel?.state()}")

        if (owner.dataChannel?.state() == DataChannel.State.OPEN) {
            // Cancelling first means repeated OPEN events leave only one pending report.
            owner.job?.cancel()
            // Report the connection as established a second after the channel opens.
            owner.job = CoroutineScope(Dispatchers.IO).launch {
                delay(1000)
                owner.setState(ConnectionState.CONNECTED, null)
            }
        }
    }

}
