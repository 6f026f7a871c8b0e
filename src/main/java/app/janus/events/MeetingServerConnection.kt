package app.janus.events

import android.os.Bundle
import app.meeting.model.VideoQuality
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MeetingServerConnection {
    /**
     * Each call starts a new main-thread coroutine, so the reconnect runs after the caller
     * returns.
     */
    fun reconnect() = CoroutineScope(Dispatchers.Main).launch {
        nodeServer.reconnect()
    }

    /**
     * Logout is sent only when the meeting is not already Disconnected, clean is true and
     * releaseResources returns non-null.
     */
    private suspend fun doDisconnectMeeting(clean: Boolean = true) {
        if (state !is Disconnected) {
            if (clean) nodeApi.releaseResources()?.let {
                janusServer.sendLogout(sessionId, attendantId)
            }
        }
        // Both servers are disconnected and the end state is set even when the logout is skipped.
        janusServer.disconnect()
        nodeServer.disconnect()
        // A clean disconnect ends with NORMAL, a failure-driven one with TECHNICAL_FAILURE.
        nodeServer.endState(Reason(if (clean) NORMAL else TECHNICAL_FAILURE))
    }

    fun setAudioMute(isMuted: Boolean) = CoroutineScope(Dispatchers.Main).launch {
        janusServer.setAudioMuted(isMuted)
    }

    // A failure in any coroutine of the scope disconnects the meeting without a clean logout.
    private fun createScope(): CoroutineScope {
        // lateinit lets the handler capture scope before it is assigned; the handler only runs
        // after a failure, when scope is set.
        lateinit var scope: CoroutineScope
        // SupervisorJob keeps the scope usable after a child fails, so the disconnect can still be
        // launched in it.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + CoroutineExceptionHandler { _, _ ->
            scope.launch { doDisconnectMeeting(false) }
        })
        return scope
    }

    // Event parameters carrying the given video quality.
    private fun qualityEventParams(quality: VideoQuality): Bundle.() -> Unit = {
        putString("value_string", quality.name.lowercase())
    }
}
