/*
 * Each call to run invokes the stored lambda again, on whichever thread calls run.
 */
package app.meeting.video2

/**
 * Runs a Kotlin action where a [Runnable] is expected (animator end actions); the kind tells the
 * call sites apart, each runs its action.
 */
class ActionRunnable(
    private val action: () -> Unit,
    private val kind: Int,
) : Runnable {
    override fun run() {
        action()
    }
}
