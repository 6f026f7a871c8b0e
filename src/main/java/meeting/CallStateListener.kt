package meeting

/**
 * Told when the call that carries the meeting audio starts and when it ends.
 */
interface CallStateListener {
    fun onCallStarted()

    fun onCallEnded()
}
