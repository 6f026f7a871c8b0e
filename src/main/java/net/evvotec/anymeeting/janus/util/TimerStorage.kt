/*
 * Holds one CoroutineTimer per key under a single lock. It stops a key's old timer when a new one
 * replaces it, and stops every stored timer when the lifecycle reaches ON_STOP.
 */
package net.evvotec.anymeeting.janus.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.logging.LogManager
import app.meeting.rtc.CoroutineTimer
import app.meeting.rtc.removeEntries

class TimerStorage<T> : LifecycleObserver {

    private val logger = LogManager.createLogger(
        TAG,
        "Media connection"
    )

    private val timers = linkedMapOf<T, CoroutineTimer>()

    fun add(o: T, timer: CoroutineTimer) {
        synchronized(timers) {
            // remove locks the same monitor again, which is allowed because JVM monitors are
            // re-entrant. The old timer is stopped before the new one is stored.
            stopAndRemove(o)
            timers[o] = timer
        }
    }

    /**
     * Detaches the timer without stopping it, and returns null when the key has none.
     */
    fun remove(o: T) = synchronized(timers) {
        timers.remove(o)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stopAll() {
        synchronized(timers) {
            logger.log("stopAll timers")
            timers.removeEntries { key, timer ->
                logger.info("Cancelled scheduled timer: $key")
                timer.stop()
                true
            }
        }
    }

    fun stopAndRemove(o: T) {
        remove(o)?.let {
            logger.info("Cancelled scheduled timer: $o")
            it.stop()
        }
    }

    companion object {
        private const val TAG = "TimerStorage"
    }
}
