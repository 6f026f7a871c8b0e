/*
 * Each timer holds at most one launched job: start cancels the previous job before launching a new
 * one, and stop cancels it and forgets it. debounce keeps no state, so callers carry the Job from
 * one call to the next.
 */
package app.meeting.rtc

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Runs a block [timeout] ms after start in [coroutineScope], and then every [timeout] ms when
 * [repeat] is set. A new start replaces the running schedule; stop cancels it.
 */
class CoroutineTimer(
    private val coroutineScope: CoroutineScope,
    private val timeout: Long,
    private val repeat: Boolean = false,
    private val source: String = "CoroutineTimer",
) {
    private var job: Job? = null

    fun start(block: suspend () -> Unit) {
        // A start while a schedule is running restarts the wait from zero instead of adding a
        // second schedule.
        job?.cancel()
        job = coroutineScope.launch(CoroutineName(source)) {
            do {
                // The delay comes before each run, so the period is timeout plus the block's own
                // run time; without repeat the block runs once.
                delay(timeout)
                block()
            } while (repeat && isActive)
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}

/**
 * Cancels [previousCallJob] and runs [block] after [delayMs] in [coroutineScope], so calls closer
 * than the delay collapse into the last one. Returns the job to pass in on the next call.
 */
fun debounce(
    coroutineScope: CoroutineScope,
    previousCallJob: Job?,
    delayMs: Long,
    block: suspend () -> Unit,
): Job {
    previousCallJob?.cancel()
    return coroutineScope.launch {
        delay(delayMs)
        block()
    }
}
