/*
 * Clears and disposes the peer's underlying connection at most once, running dispose on a
 * background dispatcher in the given scope; returns that Job, or null when there was no
 * connection.
 */
package app.call

import app.coroutines.AppDispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class SafeDisposeLocalPeer(
    private val scope: CoroutineScope,
    private val peer: RtcPeerConnection
) {
    // Detaches the peer connection under its own lock, then disposes it off the caller's thread.
    fun safeDisposeLocalPeer(): Job? {
        return peer.peerConnection?.let { localPeer ->
            synchronized(localPeer) {
                // Re-reading inside the lock ensures that only the first of racing callers clears
                // the field and launches disposal.
                peer.peerConnection?.let {
                    peer.peerConnection = null
                    scope.launch(AppDispatchers.background()) {
                        peer.logger.d("Do dispose peer $it")
                        it.dispose()
                    }
                }
            }
        }
    }
}
