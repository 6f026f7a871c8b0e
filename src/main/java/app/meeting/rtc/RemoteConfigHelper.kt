/*
 * Serves as the completion listener of RemoteConfig.fetch; both outcomes end in
 * RemoteConfig.onActivated.
 */
package app.meeting.rtc

import app.logging.LogManager
import com.google.android.gms.tasks.Task

/**
 * Completion of a Remote Config fetch: logs the outcome and refreshes the values [RemoteConfig]
 * keeps (on failure the earlier or default values stay active).
 */
object RemoteConfigHelper {
    private val logger = LogManager.createLogger("RemoteConfig", "Remote config")

    fun onFetchCompleted(task: Task<Boolean>) {
        if (task.isSuccessful) {
            // The result is true only when fetched values were newly activated.
            logger.info("Remote config fetched, new values activated = ${task.result}")
        } else {
            logger.warn("Remote config fetch failed", task.exception)
        }
        // Also runs after a failure; the re-read then returns the earlier or default values,
        // together with any overrides.
        RemoteConfig.onActivated()
    }
}
