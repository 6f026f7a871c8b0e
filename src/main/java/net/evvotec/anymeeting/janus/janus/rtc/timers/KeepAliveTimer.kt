/*
 * Keeps a Janus session alive by sending a CreateSessionEvent with the session id on each tick of
 * a repeating coroutine timer. The timer starts on construction and on lifecycle resume, and stops
 * on pause. A failed send stops the timer.
 */
package net.evvotec.anymeeting.janus.janus.rtc.timers

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import janus.message.CreateSessionEvent
import app.meeting.rtc.CoroutineTimer
import janus.server.JanusWebSocket

class KeepAliveTimer(
    parentScope: CoroutineScope,
    private val janus: JanusWebSocket,
    private val sessionId: Long,
    private val timeoutExceptionListener: (() -> Unit)? = null
) : LifecycleObserver {

    private val coroutineTimer = CoroutineTimer(parentScope, 29_000, true, "KeepAliveTimer")

    init {
        onConnected()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onConnected() {
        coroutineTimer.start {
            try {
                janus.sendMessageBlocking(CreateSessionEvent(sessionId), Any::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                coroutineTimer.stop()
                // Only a TimeoutCancellationException coming out of the send reaches the optional
                // listener. Other exceptions stop the timer without any notification.
                if (e is TimeoutCancellationException) {
                    timeoutExceptionListener?.invoke()
                }
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onDisconnected() {
        coroutineTimer.stop()
    }
}
