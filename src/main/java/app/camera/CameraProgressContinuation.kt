package app.camera

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * This suspends until camera progress finishes. When nothing is pending it resumes at once with
 * the listener's current result.
 */
suspend fun VideoCapturerProvider.CameraProgressListener.waitForProgressFinish(
        successful: Boolean,
): Unit = suspendCancellableCoroutine { continuation ->
    notifyProgress(successful)
    // While progress is still pending, the continuation is resumed later by the listener.
    if (hasPending()) {
        // The listener now owns the continuation and must resume it exactly once. Cancelling the
        // coroutine does not detach it here.
        attach(continuation)
    } else {
        continuation.resumeWith(result)
    }
}
