/*
 * Call connections invoke these; onCallHeld gets true when a phone call begins and false when it
 * ends.
 */
package meeting

/**
 * Told when the call that carries the meeting audio starts, when a phone call holds it and lets it
 * go, and when it ends.
 */
interface CallStateListener {
    fun onCallStarted()

    fun onCallHeld(held: Boolean)

    fun onCallEnded()
}
