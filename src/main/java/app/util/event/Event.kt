package app.util.event

/**
 * Used as a wrapper for data that is exposed via a [MutableLiveData], that represents an event.
 */
class Event<out T>(
    val content: T?
) {
    private var handled = false

    /**
     * Returns the content and prevents its use again.
     */
    fun getContentIfNotHandled(): T? = if (handled) {
        null
    } else {
        // The flag is set before the content is returned, so any later call, such as a redelivery
        // to a new observer, gets null.
        handled = true
        content
    }

    fun isHandled(): Boolean = handled

    fun setHandled(handled: Boolean) {
        this.handled = handled
    }

    /**
     * Marks the event as consumed/handled if [block] returns true.
     */
    fun consumeIf(block: (data: T) -> Boolean) {
        // Null content is never marked handled, and the block runs only while the event is still
        // unhandled.
        content?.takeIf { !handled && block(it) }?.let { handled = true }
    }
}
