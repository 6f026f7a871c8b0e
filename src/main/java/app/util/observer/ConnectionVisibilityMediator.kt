/*
 * Computes one flag that is true while the meeting should show connecting, that is, until both the
 * audio connection and the node call state are up. Audio changes apply at once. A node drop is
 * held back by a cancellable coroutine timer, so an outage that recovers within the configured
 * wait never shows. Both handlers end in updateVisibility, which posts the combined value.
 */
package app.util.observer

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.meeting2.CallState
import app.meeting.rtc.RemoteConfig
import app.janus.model.ConnectionState
import app.util.event.map2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.logging.LogManager
import app.logging.Logger

/**
 * Wraps [audioConnected] and [nodeConnected] live sources and returns true if meeting
 * is in connecting/reconnecting state.
 *
 * New [audioConnected] values are emitted immediately. A restored node connection is emitted
 * immediately too, while a lost node connection is emitted only after the remote config
 * duration "nodeReconnectAwaitDuration" (in seconds).
 */
internal class ConnectionVisibilityMediator(
    audioConnected: LiveData<ConnectionState>,
    nodeConnected: LiveData<CallState>
) : MediatorLiveData<Boolean>() {
    private val log: Logger = LogManager.createLogger("ConnectionVisibilityMediator", "UI")
    private val scope = CoroutineScope(Dispatchers.Default)
    private var audioConnected = false
    private var nodeConnected = false
    private var reconnectJob: Job? = null

    init {
        // Starts as true, so connecting shows until both sources have reported connected.
        value = true
        addSource(audioConnected.map2 { it.isConnected() }) { onAudioConnectedChanged(it) }
        // Only CallState.STARTED counts as connected; every other state is treated as a drop.
        addSource(nodeConnected.map2 { it == CallState.STARTED }) { onNodeConnectedChanged(it) }
    }

    private fun onAudioConnectedChanged(connected: Boolean) {
        // Repeated audio values are ignored, so only a real change posts a new value.
        if (connected != audioConnected) {
            audioConnected = connected
            updateVisibility()
        }
    }

    private fun onNodeConnectedChanged(isConnected: Boolean) {
        if (isConnected) {
            // A reconnect cancels any pending drop, so a short outage never reaches the value.
            reconnectJob?.cancel()
            nodeConnected = true
            updateVisibility()
        } else if (isConnected != nodeConnected && reconnectJob?.isCompleted != false) {
            // The remote value is in seconds, so 5 becomes 5000 ms. A value of 0 or less applies
            // the drop at once.
            val reconnectAwaitDurationMillis = RemoteConfig.getLong("nodeReconnectAwaitDuration") * 1_000L
            if (reconnectAwaitDurationMillis <= 0L) {
                nodeConnected = false
                updateVisibility()
                return
            }
            log.log("Delayed new node state isConnected=$isConnected for $reconnectAwaitDurationMillis ms")
            // The coroutine runs on Dispatchers.Default, which is why updateVisibility posts
            // instead of setting value.
            reconnectJob = scope.launch {
                delay(reconnectAwaitDurationMillis)
                nodeConnected = false
                updateVisibility()
            }
        }
    }

    private fun updateVisibility() {
        log.log("ConnectionVisibility update value: isAudioConnected=$audioConnected isNodeConnected=$nodeConnected")
        // For example, audio up and node down posts true; only both up posts false.
        postValue(!audioConnected || !nodeConnected)
    }
}
