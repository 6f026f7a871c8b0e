package app.util.observer

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.call.model.ConnectionInfo
import app.janus.model.ConnectionState

/**
 * Creates a single [LiveData] out of [videoOutConnection].
 * - null when no information about video state is available
 * - true when any of:
 * * [ConnectionState.CONNECTING] state
 * * [ConnectionInfo.isVideoOut] == true
 */
internal class VideoOutVisibilityMediator(
    videoOutConnection: LiveData<ConnectionInfo?>
) : MediatorLiveData<Boolean>() {
    private var isConnecting: Boolean = false
    private var isVideoRunning: Boolean = false

    init {
        addSource(videoOutConnection) { onVideoOutChanged(it) }
    }

    internal fun onVideoOutChanged(connectionInfo: ConnectionInfo?) {
        // A null connection info makes both flags false, so the result is false, not null.
        isConnecting = connectionInfo?.state == ConnectionState.CONNECTING
        isVideoRunning = connectionInfo?.isVideoOut ?: false
        // True while connecting as well as while video is running, so the view stays visible
        // during setup.
        value = isConnecting || isVideoRunning
    }
}
