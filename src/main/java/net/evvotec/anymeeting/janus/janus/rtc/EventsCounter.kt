package net.evvotec.anymeeting.janus.janus.rtc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import app.logging.Logger
import app.meeting.rtc.CoroutineTimer
import app.meeting.rtc.debounce

/**
 * Counts events during given time interval.
 * While the counter value is above [minValue] it is decreased by [step] every [timerDelay],
 * so the counter silently cools itself down to [minValue] for "rare" events.
 *
 * @param minValue - lower bound of counter, start value unless [initialValue] is positive
 * @param maxValue - upper bound of counter
 * @param timerDelay - counter cooldown delay
 * @param step - cooldown step
 * @param debounceDelay - delay before an incoming event is counted
 * @param initialValue - start value of counter when positive
 */
internal class EventsCounter(
    private val minValue: Int,
    private val maxValue: Int,
    private val timerDelay: Long,
    private val step: Int,
    private val debounceDelay: Long = 1000L,
    private val updateListener: SlowLinkListener,
    private val tag: String,
    private val timersScope: CoroutineScope,
    initialValue: Int = 0
) {
    private val logger: Logger =
        Logger(category = "Media connection", source = "EventsCounter", tag = tag)
    private var debounceJob: Job? = null
    private var decreaseTimer: CoroutineTimer? = null
    var value: Int
        private set

    fun interface SlowLinkListener {
        /**
         * Notifies that counter value has changed
         * @param value is the new value of event counter
         */
        fun onValueChanged(value: Int)
    }

    init {
        // A preset value starts cooling down right away
        if (initialValue > 0) {
            value = initialValue
            updateTimer()
        } else {
            value = minValue
        }
    }

    private fun applyDelta(delta: Int) {
        // Clamps to [minValue, maxValue]; with min 0, max 3, a value of 3 plus 1 stays 3 and the
        // listener is not called.
        val newValue = (value + delta).coerceAtLeast(minValue).coerceAtMost(maxValue)
        if (newValue != value) {
            value = newValue
            logger.info("Updated counter = $newValue")
            updateListener.onValueChanged(value)
        }
        // The timer restarts even when the value did not change, so each counted event postpones
        // the next cooldown step by a full timerDelay.
        updateTimer()
    }

    private fun updateTimer() {
        // The decrease timer fires on timersScope while increments come from debounce, so
        // replacing the timer is serialized on the counter.
        synchronized(this@EventsCounter) {
            decreaseTimer?.stop()
            // No timer runs at minValue; cooling stops there until a new increment raises the
            // value.
            if (value > minValue) {
                val timer = CoroutineTimer(
                    coroutineScope = timersScope,
                    timeout = timerDelay,
                    source = "Decrease $tag timer"
                )
                timer.start {
                    logger.info("Decrease timer invoked")
                    // Each tick re-enters applyDelta, which schedules the next tick, so the value
                    // drops by step every timerDelay until minValue.
                    applyDelta(-step)
                }
                decreaseTimer = timer
            }
        }
    }

    /**
     * Events closer than debounceDelay collapse into a single increment of 1, counted after the
     * last one.
     */
    fun scheduleIncrement() = apply {
        debounceJob = debounce(
            coroutineScope = timersScope,
            previousCallJob = debounceJob,
            delayMs = debounceDelay
        ) { applyDelta(1) }
    }

    /**
     * Cancel pending increment and stop current timer
     */
    fun cancel() {
        debounceJob?.cancel()
        decreaseTimer?.stop()
    }
}
